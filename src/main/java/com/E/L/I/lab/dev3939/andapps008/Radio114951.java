/*
 * Shows a radio playlist in a RecyclerView, binds to an audio playback service and drives playback
 * by sending intents to it. The playlist comes from one of two sources. A fixed playlist is built
 * straight from resource arrays. An expandable playlist goes through a playlist manager service
 * that loads, expands and saves it, and that service reports back through local broadcasts handled
 * by PlaylistManagerReceiver. Playback state comes back through AudioServiceReceiver and a
 * once-a-second progress runnable, which update the time text, seek bar, title and play/pause
 * buttons. Shuffle and repeat are kept in shared preferences and copied onto both the activity's
 * playlist and the service's playlist. Receivers and the service binding are set up in onStart and
 * released in onStop, and the long-press menus offer track info, sharing, sound setting and
 * download control.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the AudioListAdapter row-click and context-menu callbacks, so the adapter created in
 * updateAdapter sends taps and long-presses back into this activity. View.OnClickListener covers
 * the play, pause, stop, previous and next buttons and the shuffle and repeat indicators.
 */
public class Radio114951 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {

    @Override
    public void onItemClick(int index) {
        // A negative index has no row behind it, so the method returns before playTrack runs and
        // before the analytics event is recorded.
        if (index < 0) {
            return;
        }
        playTrack(index);
        Analytics.trackEvent("Radio", "Play", "Radio114951");
    }

    /**
     * Registered for the ringtone service's set and error actions in onStart, and unregistered in
     * onStop along with the other two local receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Applies results from the playlist manager service. LOADED and EXPANDED replace the
     * activity's playlist with the manager's current playlist while keeping the stored shuffle and
     * repeat settings. NOT_LOADED falls back to a fresh expansion. ERROR stops the refresh spinner
     * only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matching is computed against the old playlist, before the field is replaced. It
                // is true when the service has no playlist or its playlist matches ours, and false
                // whenever no service is bound, so the service is only switched to the loaded
                // instance in those cases.
                boolean matching;
                if (audioService != null) {
                    final Playlist audioPlaylist = audioService.getPlaylist();
                    matching = (audioPlaylist == null || audioPlaylist.matches(playlist));
                } else {
                    matching = false;
                }

                // remember shuffle and repeat settings
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder order = getPlaylistOrder();

                // The loaded list is read from the manager's static current-playlist slot, not
                // from the intent. A null here leaves the list, the service and the UI exactly as
                // they were.
                final Playlist loaded = Radio114951_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Re-applying the preference values means a saved playlist file cannot
                    // override shuffle or repeat choices the user made after the file was written.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // syncServicePlaylist runs before updateAdapter, so the new list already
                    // carries the service's current index and playback state when the rows are
                    // bound.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // Saving straight after a load writes the playlist back through the manager
                    // with the re-applied order and repeat mode.
                    savePlaylist();

                    if (matching) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // When the service holds this playlist and is paused, the time text starts
                    // blinking, just as AudioServiceReceiver does on a Paused state change.
                    // Without this, a reload during a pause would show a still time.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // refresh the playlist because it wasn't loaded
                refreshPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Uses the same matching rule as the LOADED branch, also evaluated before the
                // playlist field is replaced.
                boolean matching;
                if (audioService != null) {
                    final Playlist audioPlaylist = audioService.getPlaylist();
                    matching = audioPlaylist == null || audioPlaylist.matches(playlist);
                } else {
                    matching = false;
                }

                // remember shuffle and repeat settings
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder order = getPlaylistOrder();

                final Playlist expanded = Radio114951_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    // Unlike LOADED, no save is issued here, because the expand intent built in
                    // refreshPlaylist already asks the manager to save after expanding.
                    updateAdapter();

                    if (matching) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // stop showing progress
                stopRefreshProgress();
            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignored
            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException on any other non-null string, and a null status skips
                // the switch entirely.
                final String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion failure affects this screen: it stops the spinner that
                    // refreshPlaylist started. Saving and loading errors fall through with no
                    // visible effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors the audio service's local broadcasts into the transport controls: playback state,
     * position, now-playing text and errors. Every action is dropped while the service holds a
     * playlist that does not match this activity's playlist, so playback started from another
     * screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // ignore any actions if playlist isn't playing
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps008.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.STATE");
                // Enum valueOf throws on a null or unknown name, so this branch depends on the
                // STATE extra being present and valid.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop clears the seek bar reference, so it is looked up again before
                        // the reset. The later states use it only when it is already set.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // reset the timer view
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The blink runnable may have left the time view invisible mid-blink, so
                        // after the timer stops the view is forced back to VISIBLE.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, except when it already shows the no_track
                        // text, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the title comes straight from the service and the pause
                    // button shows, because true is passed for playing. The time resets to 0:00
                    // for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi refreshes the title and time and schedules
                        // progressRunnable, which then ticks every second for as long as the
                        // service reports playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink. The Stopped,
                        // Preparing and Playing cases each stop the blink again and restore
                        // visibility.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // update list item UI
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives as an int extra that defaults to 0. TimeFormat.format turns
                // it into the time text whether or not a seek bar is present.
                if (seekBar != null) {
                    final int newPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormat.format(newPosition));
                } else {
                    final int newPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(newPosition));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. A non-empty text that arrives
                // while the service is stopped becomes an empty string, unless the title currently
                // shows no_track, in which case the new text is shown.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do, the list is refreshed when the state changes
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title. A missing message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Synchronizes the cache item status for all playlist items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be assigned before execute, because doInBackground and onPostExecute reach the
         * playlist, the services and the list view only through this field.
         */
        Radio114951 activity;

        @Override
        protected Boolean doInBackground(Void... parameters) {
            // The result is true when any cache flag or status changed, and onPostExecute turns
            // that into a single notifyDataSetChanged. With no playlist or no cache service,
            // nothing is checked and false is returned.
            final Playlist playlist = activity.playlist;
            boolean notifyListViewChanged = false;

            if (playlist == null || activity.cacheService == null) {
                return notifyListViewChanged;
            }

            // Connection policy is read once per run, so a policy change during the loop only
            // takes effect on the next sync.
            boolean allowFileCache = ConnectionPolicy.allowsCache();
            boolean allowDownloads = ConnectionPolicy.allowsDownload();
            // With an audio service, the loop also corrects stale PLAYING or STREAMING markers and
            // writes the current track's live state. Without one, only the downloaded-file checks
            // in the else branch run.
            if (activity.audioService != null) {
                final boolean matchingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service plays a different playlist, the current item is
                // AudioItem.empty(), so isSameTrack matches no row and no row counts as current.
                AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                // isCancelled is checked before every item, so the cancel issued in onStop ends
                // the scan between two items rather than at the end.
                for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameTrack(currentItem);

                    // check cache first for any items marked as downloaded
                    if (activity.cacheService.isDownloaded(uri)) {
                        // cacheItem is used without a null check, which relies on isDownloaded
                        // having found a record for this uri.
                        final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        if (cacheItem.keep) {
                            // cache item already flagged, make sure file still exists
                            final boolean hasFile = allowFileCache && activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (!hasFile) {
                                activity.cacheService.setItemFlag(uri, false);
                                notifyListViewChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // cache item is not flagged, but has downloaded state
                            final boolean hasFile = allowFileCache && activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                            if (hasFile) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            notifyListViewChanged = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // QUEUED items begin downloading only when policy allows downloads and the
                        // item is cacheable and not a live stream. Other queued items stay queued.
                        if (allowDownloads && status == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLive()) {
                                // download queued items
                                activity.cacheService.download(item.uri);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // only the current track may be marked playing
                            if (!matchingPlaylist || !isCurrentItem) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                notifyListViewChanged = true;
                            }
                        }
                    }

                    // After the cache checks, the current track's status is overwritten from the
                    // live service: STREAMING or PLAYING while playing, PAUSED when paused. A
                    // stopped service leaves the status as the checks left it.
                    if (matchingPlaylist && isCurrentItem) {
                        // set the current track playback state
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                notifyListViewChanged = true;
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                notifyListViewChanged = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            notifyListViewChanged = true;
                        }
                    }
                }
            } else {
                // Runs the same downloaded-file reconciliation as above, but skips the
                // playback-status steps because there is no service to read a current track from.
                for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;

                    // check cache first for any items marked as downloaded
                    if (activity.cacheService.isDownloaded(uri)) {
                        final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        if (cacheItem.keep) {
                            // cache item already flagged, make sure file still exists
                            final boolean hasFile = allowFileCache && activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (!hasFile) {
                                activity.cacheService.setItemFlag(uri, false);
                                notifyListViewChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // cache item is not flagged, but has downloaded state
                            final boolean hasFile = allowFileCache && activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                            if (hasFile) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            notifyListViewChanged = true;
                        }
                    }
                }
            }

            return notifyListViewChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean notifyChanged) {
            // A cancelled task never refreshes the list, even if its scan finished and found
            // changes.
            if (!isCancelled() && notifyChanged) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Station index passed to ConfigLoader.getStationName when sharing has no track text to use.
     */
    int stationId = -1;

    private static boolean defaultEnabled = true;

    /**
     * These fields hold a pending sound request across the permission dialogs and the
     * write-settings screen. permissionRequestCode is the menu group (1 ringtone, 2 notification,
     * 3 alarm) and is also used as the permission request code. permissionRequestType holds the
     * playlist item index. Both return to -1 when the request completes or is dropped.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    private static AndromoActivity.ThemeHelper parentResolver = new AndromoActivity.ThemeHelper();

    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarSwatch;
    private String statusText;

    private Toast toast = null;

    /**
     * Colour for the control icons and text. applyToolbarColor replaces it with the toolbar
     * theme's text colour or with the body colour reported for the swatch.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBinding is set when bindService is requested, and serviceBound is set when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind that was requested but has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * cacheService stays null until cacheConnection receives a binder. Every use of it in this
     * class either checks for null or falls back to sending an intent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Radio114951.CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;

    private View trackInfoView;
    /**
     * Track info dialog state is kept in fields so onSaveInstanceState can write it and onCreate
     * can restore it after rotation. trackInfoItem is the item being fetched and trackInfoLoader
     * is the running task.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    MetadataTask trackInfoLoader;
    /**
     * isNewPage treats this uri as having already failed, so dialog 3 shows empty metadata for it
     * instead of querying the stream again. It is saved and restored with the instance state.
     */
    volatile String lastBadPage;

    /**
     * True when the manager service builds the playlist from resource arrays. It gates the save in
     * onStop, the reload in onRestart and the presence of the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is
     * consumed by whichever of updateAdapter or onServiceConnected first runs with both a playlist
     * and a service available.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * startProgressWhenReady defers the refresh spinner until onCreateOptionsMenu has found the
     * refresh item. needRefreshAction decides whether that item stays in the menu. Both survive
     * rotation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * The list the adapter shows. When it matches the service's playlist it is replaced by the
     * service's own instance, after which index and state changes made through either side are
     * shared.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * On each tick, the runnable sets the time view's visibility from progressBlinkOn and then
     * flips the flag, so the text alternates between visible and invisible while paused.
     */
    private BlinkTimer blinkTimer;
    private boolean progressBlinkOn = false;

    {
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // blink the timer because music is paused
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility((progressBlinkOn ? View.VISIBLE : View.INVISIBLE));
                    progressBlinkOn = !progressBlinkOn;
                }
            }
        });
    }

    /**
     * Created in an instance initializer, so the Handler binds to the looper of the thread
     * constructing the activity, which is the main thread. Dialog work is posted through it.
     */
    private final Handler handler;

    private int displayRotation;
    /**
     * An index requested through the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * It is reset to -1 once a play attempt consumes it.
     */
    private int autoPlayTrack;

    {
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    private ServiceConnection serviceConnection;

    {
        serviceConnection = new ServiceConnection() {
            // Takes the service instance out of the binder, marks the bind complete and refreshes
            // the controls. It then reconciles playlists: an empty service gets ours, and a
            // matching one becomes the activity's instance so both share state. Finally it runs
            // any pending auto-play, with a specific requested track taking priority over track 0.
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                // set the UI on the bound service
                updatePlaybackUi();

                if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // use the service's instance if both playlists match
                        if (playlist.matches(servicePlaylist)) {
                            // Adopting the service's instance means index and state changes made
                            // by the service appear directly in this list and in the adapter.
                            playlist = servicePlaylist;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Example: a launch with AutoPlayTrack 4 plays index 4 here and clears both
                    // auto-play flags, while a plain fresh launch plays index 0. Both paths need a
                    // non-null playlist and service.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            public void onServiceDisconnected(ComponentName arg0) {
                // Only serviceBound is cleared here. audioService keeps its last reference until
                // onDestroy sets it to null.
                serviceBound = false;
            }
        };
    }

    /**
     * On connect it selects the shared cache data file and loads this screen's cache records. On
     * disconnect it clears the bound flag and cacheRecords.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Radio114951_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRecords = null;
        }

    };

    private TrackInfoTask cacheRecords;

    /**
     * Refreshes the time text, and the seek bar when there is one, from the service position. A
     * position of -1 means none and shows 0:00.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // update the seek bar if there is one, otherwise only the time text
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    // The runnable reposts itself after 1000 ms only while the service reports
                    // playing, so a pause or stop ends the loop after the current tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000); // update every second
                    }
                } else {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album and genre
     * "Rock" gives "Song (A, Rock)". A remote item then gets " " plus its uri appended. A missing
     * title falls back to the bare uri, with no extras added. A null item gives "". A non-empty
     * result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title == null || title.length() <= 0) {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = currentItem.uri;
                } else {
                    title = "";
                }
            } else {
                // add artist, album, genre
                String artist = currentItem.artist;
                String album = currentItem.album;
                // The value used as genre is read from the item's year field.
                String genre = currentItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;

                            if (hasGenre) {
                                title += ", " + genre;
                            }
                        } else {
                            if (hasGenre) {
                                title += ", " + genre;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasGenre) {
                                title += ", " + genre;
                            }
                        } else {
                            if (hasGenre) {
                                title += genre;
                            }
                        }
                    }

                    title += ")";
                }

                if (currentItem.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            }

            nowPlaying = title;
        }
        // An item with neither title nor uri produces an empty string here. Both share paths then
        // fall back to the station name.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    /**
     * Checks external storage write permission before setting a ringtone, notification or alarm
     * sound from a playlist item. type is 1, 2 or 3 and is also used as the permission request
     * code, so onRequestPermissionsResult can map it back to a RingtoneManager type. If permission
     * is already granted, it acts at once and clears the pending fields. Otherwise it shows a
     * rationale or requests the permission directly, leaving the fields pending.
     */
    private void setRingtoneWithPermission(final int type, final int itemIndex) {
        permissionRequestCode = type;
        permissionRequestType = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // In the rationale dialog, the positive button requests the permission using the
            // stored code. The negative button, any other button or a cancel clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show request rationale
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio114951.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
            } else {
                // no reason to show a rationale, just request the permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // permission was already granted
            switch (type) {
                // Example: context menu group 2 arrives here as type 2 and sets the chosen item as
                // TYPE_NOTIFICATION.
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // reset request code and type
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, giving acceptableAge in
     * milliseconds as the file's maximum age. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long acceptableAge) {
        final Intent load = new Intent("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.action.LOAD", null, this, Radio114951_PlaylistManager.class);
        load.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Radio114951_playlist.json");
        load.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAge);
        startService(load);
    }

    /**
     * Takes an item and its metadata and clears the loader fields. On the handler it then removes
     * progress dialog 3, fills the track info fields and shows dialog 2. Empty or null metadata
     * leaves only the item title. Otherwise the description follows the title after a blank line,
     * and the listener status lines fill the shoutcast field.
     */
    void showTrackInfo(final AudioItem item, final MetadataResult metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    if (metadata == null || metadata == MetadataResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        trackInfoTitle = (metadata.getDescription().length() > 0 ? (item.title + separator + separator + metadata.getDescription()) : item.title);
                        // Example: an online stream produces the online status line followed by
                        // current and unique listeners, peak listeners, max listeners and bitrate,
                        // each on its own line using the platform line separator.
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are cleared so that updateTrackInfoViews hides those
                    // rows for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // ensure we're at top of scrollview for track info
                    trackInfoScrollY = 0;

                    // mark showing before showing it, so it gets restored if rotated
                    showingTrackInfo = true;

                    showDialog(2);

                    // track show
                    Analytics.trackScreenEvent("Radio", "Show Track Info", (isNewPage(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * Applies a shuffle order to the activity playlist and the service's playlist. It then stores
     * the order as PLAYLIST_MODE, so getPlaylistOrder returns it for later builds, and shows the
     * message as a toast if one was given. The menu handlers pass null to skip the toast.
     */
    private void setPlaylistOrder(final Playlist.PlaylistOrder order, final String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.order = order;
        }

        // save the order preference
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the new value is stored before the toast appears
                // or the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Follows the same pattern for repeat: service, playlist, the REPEAT_MODE preference, then an
     * optional toast. The service is updated through its setRepeatMode method rather than by
     * editing its playlist's field.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save the repeat preference
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands newPlaylist to the audio service while keeping the service's current track selected.
     * If the service holds a playlist that is neither the activity's current instance nor a match
     * for newPlaylist, it returns without touching the service. Otherwise the current index is
     * carried over, newPlaylist takes the service's playback state, and the service receives
     * newPlaylist. A service with no playlist receives newPlaylist as is.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // keep the track the service is playing selected in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is kept only if it still points at the track the
                    // service is playing. Otherwise the current item is looked up in newPlaylist,
                    // first as an item and then by uri alone, giving -1 when it is absent or when
                    // the service has no current item.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // no index match, match just by uri
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The same click listener serves both OK and Cancel, so it has to branch on the button. Back
     * or an outside tap goes to cancelListener instead.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes transport and indicator clicks. Play hands the activity playlist to the service and
     * starts it at the playlist's current index. Previous and next go through the service only
     * when it holds this playlist; otherwise they move the local selection and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent resume = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A null playlist sends index 0.
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                resume.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", index);
                resume.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);
                startService(resume);

                // track play
                Analytics.trackEvent("Radio", "Play", "Radio114951");
            }
        } else if (id == R.id.pause) {
            // pause the service
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prev);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two orders: SEQUENTIAL becomes SHUFFLE, and any other
            // order becomes SEQUENTIAL.
            if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index, and its group
     * id selects the action in onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. The ringtone entry also needs a phone radio. An invalid index shows no menu.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int itemId) {
        if (playlist == null || !playlist.isValidIndex(itemId)) {
            // nothing to show
            return;
        }
        final AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a non-null item. The other entries still appear under
            // a generic header when the item is null.
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114951_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { 
        return false; 
    }

    @Override
    public String[] getParentClassNamesArray() { 
        return getResources().getStringArray(R.array.activity_000_classes); 
    }

    @Override
    protected boolean isDetailActivity() {
        return false; 
    }

    @Override
    protected boolean isParentReachable() { 
        return parentResolver.isReachable(this, "material"); 
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true; 
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
     * was granted, the saved sound request resumes through the storage permission check; otherwise
     * it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            // returning from the write settings screen, retry if it was granted
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dispatches on the group id. Groups 1 to 3 set a sound after the write-settings and storage
     * checks, 4 shares, 6 opens track info, and 11 to 19 drive downloads and playback. The item id
     * carries the row index. An id of -1 or an unknown group goes to the superclass, and every
     * listed group returns true even when its inner checks did nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int selectedItem = menuItem.getItemId();

        if (selectedItem != -1) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings access the user is first sent to
                        // requestWriteSettingsPermission, and the request continues from
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, selectedItem);
                        } else {
                            requestWriteSettingsPermission(1, selectedItem);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, selectedItem);
                        } else {
                            requestWriteSettingsPermission(2, selectedItem);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, selectedItem);
                        } else {
                            requestWriteSettingsPermission(3, selectedItem);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        // get current title from the item
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(selectedItem);

                            if (item != null) {
                                String nowPlaying = getNowPlayingText(item);

                                // An item that produces no text is shared as listening to the
                                // station name instead.
                                if (nowPlaying.length() == 0) {
                                    String stationName = ConfigLoader.getStationName(this, stationId);
                                    nowPlaying = getString(R.string.listening_to, stationName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);

                            return true;
                        }
                    }
                    break;

                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedItem);

                        if (item != null) {
                            trackInfoItem = item;
                            // showDialog(3) triggers onPrepareDialog, which starts the info loader
                            // for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedItem);
                        if (item != null) {
                            // Live streams and non-cacheable items are skipped without a message.
                            if (item.isCacheable() && !item.type.isLive()) {
                                // Fresh IdGenerator request codes give each PendingIntent its own
                                // identity, so one play intent does not replace another still
                                // waiting on a download.
                                final int requestCode = IdGenerator.next();

                                final Playlist startPlaylist = playlist;
                                final String title = item.title;

                                // create a service intent to pass into the cache service
                                Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.audio.action.PLAY", null, this, AudioService.class);
                                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", selectedItem);
                                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);

                                if (startPlaylist != null) {
                                    startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_ID", startPlaylist.id);
                                }
                                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_MANAGER_PREFIX", Radio114951_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TITLE", title);
                                }

                                // the playlist is loaded before playback starts
                                Intent playlistLoadIntent = Radio114951_PlaylistManager.createLoadIntent(this, "Radio114951_playlist.json");
                                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                                PendingIntent pending = PendingIntent.getService(this, requestCode, startIntent, 0);

                                // The download is started with the pending play intent and
                                // autoplay set. A connected cache service is called directly;
                                // otherwise the request goes to AudioCacheService as a DOWNLOAD
                                // intent.
                                if (pending != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(item.uri, false, true, pending);
                                    } else {
                                        Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT", pending);
                                        startService(downloadIntent);
                                    }
                                    Analytics.trackEvent("Radio", "Play", "Radio114951");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    // queue for download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedItem);
                        if (item != null) {
                            if (item.isCacheable() && !item.type.isLive()) {
                                // send download to service
                                if (cacheService != null) {
                                    // Queueing differs from group 11 only in sending no pending
                                    // play intent and turning autoplay off.
                                    cacheService.download(item.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(selectedItem);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Group 14 falls through into 15, so both play the chosen item.
                case 14:
                    // play
                case 15: {
                    // play or resume track
                    playTrack(selectedItem);
                    Analytics.trackEvent("Radio", "Play", "Radio114951");
                    break;
                }

                case 16: {
                    // pause
                    boolean playingTrack = audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem));
                    if (playingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    // stop
                    boolean playingTrack = audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem));
                    if (playingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                }
                case 18: {
                    // reset
                    if (audioService != null && playlist != null) {
                        // Reset seeks the service to 0 only for the current track. Any track's
                        // saved cache progress is set to 0 when the cache service is connected,
                        // and the list is redrawn whenever either step ran.
                        boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);

                        boolean playlistChanged = false;
                        if (playingTrack) {
                            // reset the track: move to start
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                            }
                            playlistChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                            playlistChanged = true;
                        }

                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19:
                    // delete download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedItem);
                        if (item != null) {
                            // Deletion goes straight to a connected cache service, or is sent as a
                            // DELETE intent to AudioCacheService otherwise.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state after a configuration
     * change, then obtains the playlist. An expandable playlist comes through the manager, either
     * by loading now or by waiting for a load already under way. A fixed playlist is built
     * directly from resource arrays. Auto-play is armed here and consumed once both a playlist and
     * a service exist.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114951_activity_title);

        // inflate the radio controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // Passing -1 (View.NO_ID) as the inflated id lets the inflated layout keep its own
            // root id.
            viewStub.setInflatedId(-1);
            final View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and reused. updatePlayPauseButtons repeats the lookup if a
        // button is still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;

        if (state != null) {
            // A saved bundle means the activity is being recreated, so the track info fields,
            // title text and refresh flags come back. A parcelled GettingTrackInfo item means an
            // info fetch was in progress, which also counts as showing info.
            showingInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadPage = state.getString("LastBad7Html");
            if ((trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo")) != null) {
                showingInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch with a null state and no fromNotification extra sets
        // autoPlayOnStart to true. Opening from the notification or after rotation leaves it
        // false.
        autoPlayOnStart = (state == null && !fromNotification);

        // While the manager is loading, no new load starts, because its broadcast will deliver the
        // playlist. A running expansion only needs the spinner shown.
        if (!Radio114951_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114951_track_types, R.array.Radio114951_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // accept a saved playlist up to a day old unless track info is being shown
                loadPlaylist(showingInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The fixed playlist takes this screen's id, the stored shuffle and repeat
                // preferences and this class's name.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio114951/radio_playlist_200038_57219_114951";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Radio114951_track_files, R.array.Radio114951_track_titles, R.array.Radio114951_track_descriptions, R.array.Radio114951_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getPlaylistOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // updateAdapter may already start auto-play here if the service connected first.
                updateAdapter();
            }
        } else {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114951_track_types, R.array.Radio114951_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio114951_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply the default toolbar color
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info box, and trackInfoView is kept so updateTrackInfoViews can fill
     * it. Dialog 3 is the indeterminate progress shown while info loads. Closing dialog 2 either
     * way clears showingTrackInfo. Cancelling dialog 3 cancels the loader and removes the dialog,
     * so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // track information
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                        })
                        .create();
            }

            case 3: {
                // progress
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced into the toolbar when shareActionVisible is set, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set. If a spinner was
     * requested before the menu existed, it starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            // show as action
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // get refresh item and start if not null
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // not needed, remove it
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info loader and drops the service reference, so progressRunnable and
     * later refreshes see no service. The blink timer is stopped so it no longer changes the time
     * view.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Repeat items need a playlist. Shuffle items are applied but still reported as unhandled, so
     * the superclass sees them too. Refresh saves the list position and re-expands through the
     * manager. Share builds its text from the service's now-playing text, else from the selected
     * track, else from the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // save the current playback state
                savePlaybackState();

                refreshPlaylist();

                // track refresh
                Analytics.trackEvent("Radio", "Refresh", "Radio114951");
                Analytics.trackScreenEvent("Radio", "Refresh", null);
                break;
            }

            case R.id.stop: {
                // send a stop intent to the audio service
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            }

            case R.id.share: {
                StringBuilder nowPlayingBuffer = new StringBuilder(256);
                String nowPlaying;

                // A service with a track supplies the text, even if it is playing another screen's
                // playlist. The no_track text is never shared.
                if (audioService != null && audioService.hasTrack()) {
                    // share the name of the currently playing track
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingBuffer.append(getString(R.string.listening_to, trackTitle));
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (nowPlayingBuffer.length() > 0) {
                            nowPlayingBuffer.append(" ");
                        }
                        nowPlayingBuffer.append(currentItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingBuffer.append(getNowPlayingText(playlist.getCurrentItem()));
                }

                nowPlaying = nowPlayingBuffer.toString();
                if (nowPlaying.length() == 0) {
                    // nothing playing
                    String stationName = ConfigLoader.getStationName(this, stationId);
                    nowPlaying = getString(R.string.listening_to, stationName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving on pause keeps the list position and current track even if the process is ended
     * before onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time dialog 2 or 3 is shown. For 2 it refills the views when info is showing. For
     * 3 it starts a loader that fits the item: live streams use StreamInfoTask unless their uri
     * failed before, assets are opened from the playlist folder for AssetInfoTask, and other items
     * use CacheLoadTask.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: {
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                updateTrackInfoViews();
                break;
            }

            case 3: {
                final AudioItem currentItem = trackInfoItem;
                // A missing item posts an error toast instead of starting a loader.
                if (currentItem == null) {
                    if (handler != null) {
                        handler.post(new Radio114951_UnableToGetInfoToast(this));
                    }
                    Analytics.trackScreenEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                if (currentItem.type.isLive()) {
                    if (!isNewPage(currentItem.uri)) {
                        // the last request for this uri failed, don't retry it
                        showTrackInfo(currentItem, MetadataResult.empty());
                        break;
                    }

                    trackInfoItem = currentItem;

                    StreamInfoTask.Callback receiver = new Radio114951_LoaderCallback(this, currentItem);

                    StreamInfoTask task = new StreamInfoTask(receiver);
                    trackInfoLoader = task;
                    task.execute(new String[] {currentItem.uri});
                } else {
                    trackInfoItem = currentItem;

                    MetadataCallback receiver = new Radio114951_MetadataResultCallback(this, currentItem);

                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        trackInfoLoader = task;

                        try {
                            // Example: folder music and uri a.mp3 open music/a.mp3. A null or
                            // empty folder opens the uri alone.
                            String text = currentItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                text = folder + "/" + currentItem.uri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(text);
                            task.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio114951_ErrorTrackInfoTask(this, currentItem));
                            }
                        }
                    } else {
                        CacheLoadTask task = new CacheLoadTask(receiver);
                        trackInfoLoader = task;
                        task.execute(new String[] {currentItem.uri});
                    }
                }
                break;
            }
        }
    }

    /**
     * Pushes the track info fields into the dialog 2 views, if the dialog has been created.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }

        View view;
        TextView textView;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            // An empty or missing title shows track_has_no_title.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                textView.setText(trackInfoTitle);
            } else {
                textView.setText(getString(R.string.track_has_no_title));
            }
        }

        // Each optional section shows its heading, divider and text only when its field is
        // non-empty, and hides all three otherwise. The same pattern repeats for album, year,
        // stream status and description.
        view = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        view = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        view = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        view = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // restore the saved scroll position
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after layout, when the scroll view knows its
                    // content height.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the track info fields before a new item's info is filled in.
     */
    void clearTrackInfo() {
        trackInfoLoader = null;
        trackInfoItem = null;
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    void updateTrackInfoPanel() {
        // ensure we're at top of scrollview for track info
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) { 
        return super.onPrepareOptionsMenu(menu); 
    }

    /**
     * The request code is the sound type 1, 2 or 3 from setRingtoneWithPermission. Only a grant
     * acts, using the stored item index. The pending fields are cleared for every code, including
     * codes passed on to the superclass.
     */
    @Override 
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Returning to the screen re-syncs an expandable playlist with the manager's last status.
     * EXPANDED re-expands, SAVED reloads a file up to a day old, and any other status leaves the
     * list unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Radio114951_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads back. The scroll offset is saved only while the
     * info dialog is showing, so the key can be absent, and onCreate then defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBadPage);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and registers the three local receivers. Each
     * registration is guarded, so a repeated onStart without an onStop does not register twice.
     * updatePlaybackUi runs last but returns early while no service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so another onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;
            Intent start = new Intent("com.E.L.I.lab.dev3939.andapps008.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);

            bindService(start, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds and unregisters the receivers. It then drops the cached title view and seek bar, so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist unless it is already being saved
        if (playlistExpandable && !Radio114951_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear controls
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch of -1 means none; any other value becomes the controls bar background. The text
     * colour is applied afterwards, and -1 there makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shuffle and repeat live in a preferences file shared by name. The list position and player
     * state use getPreferences, which is private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = null;

        prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps008.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    /**
     * Reads the stored shuffle order, or SEQUENTIAL when none was saved. A stored name that is not
     * a PlaylistOrder constant makes valueOf throw.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist.PlaylistOrder order = Playlist.PlaylistOrder.valueOf(
                getAppPreferences().getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        if (order == null) {
            // fall back to the playlist or the audio service
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Reads the stored repeat mode, or OFF when none was saved. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * True for any non-null uri other than the last failed one. A null uri counts as already
     * failed.
     */
    private boolean isNewPage(final String uri) {
        if (uri != null && !uri.equals(lastBadPage)) {
            return true;
        }
        return false;
    }

    /**
     * The service's playlist counts as this screen's when matches says so, which need not mean it
     * is the same instance.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0, writing system settings needs no runtime grant, so the method reports
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony service is treated as having phone service. Only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }

        int phoneType = telephonyManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system write-settings screen for this package with request code 50; any other outcome drops
     * the request.
     */
    private void requestWriteSettingsPermission( final int type, final int itemIndex) {
        permissionRequestCode = type;
        permissionRequestType = itemIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // launch activity to set permission
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI opens this app's own entry in the write-settings screen.
                        permissionIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps008"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // rationale was cancelled
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // rationale was cancelled
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }


    /**
     * Validates in order: external storage mounted, playlist present, item found, item not live,
     * and phone service when setting a ringtone. It shows a toast for the first failure. If all
     * pass, it sends the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(final int itemIndex, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
            }
        }
    }


    /**
     * Only the three RingtoneManager types used in this class have labels; any other type throws.
     */
    private String getRingtoneTypeLabel(final int type) {
        String typeText;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeText = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeText = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeText = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeText;
    }


    /**
     * Creates the list adapter on first use or swaps in the current playlist, scrolls to the saved
     * listIndex, then consumes a pending auto-play once a service is known. Auto-play fires only
     * if the service is stopped, or is paused on a different playlist. It never interrupts audio
     * that is playing or a paused track of this playlist.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        int visibleItem = -1;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114951));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the saved scroll position
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // listIndex is written by savePlaybackState and is 0 when nothing has been stored.
            visibleItem = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleItem);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            final boolean playlistMatching = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatching)) {
                playTrack(autoPlayTrack);
            }

            // The pending request is cleared even when playback did not start, so each auto-play
            // request is tried only once.
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            final boolean playlistMatching = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatching)) {
                // plays the first track
                playTrack(0);
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * The manager takes the playlist from its static current-playlist slot, so the slot is set
     * just before the SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent save = new Intent("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.action.SAVE", null, this, Radio114951_PlaylistManager.class);
        save.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Radio114951_playlist.json");
        Radio114951_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist, it
     * also stores the playlist's state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int page = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (page == -1) {
                page = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", page);

                    if (playlist != null) {
                        editor.putString("playerState", (playlist.state.name()));
                        editor.putInt("currentTrack", (playlist.getCurrentIndex()));
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects the index in the playlist, then plays it only if the adapter has an item at that
     * index and a service is known. The service receives this playlist and a PLAY intent carrying
     * the index. The title view is dropped so the next refresh rereads the service's text. If the
     * connection is gone, the PLAY intent is also used as the bind intent.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem currentItem = (adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null);
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", itemIndex);
            startService(play);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns early unless the service holds this playlist. Without a track it only resets the
     * time. Otherwise it fills the title when the view is not cached, shows the position, and
     * schedules progressRunnable while playing.
     */
    private void updatePlaybackUi() {
        // update status and position
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (!audioService.hasTrack()) {
            setTimeText("0:00");
        } else {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int progress = audioService.getPosition();
            if (progress != -1) {
                setTimeText(TimeFormat.format(progress));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000); // update every second
                }
            }
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Play and pause swap visibility. Pause shows only when playing is true and the service holds
     * this playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // show the correct play/pause button
        boolean playlistPlaying = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A themeColor of -1 picks the text colour of the toolbar theme attribute, or keeps the
     * previous colour when no theme is set; any other value is used directly. The resulting colour
     * tints the play, pause and stop icons and colours the title and time text.
     */
    private void applyToolbarColor(final int themeColor) {
        int color;
        if (themeColor == -1) {
            // default to the toolbar theme color if there is one
            int themeResId =  ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeFromRes(this, themeResId));
            } else {
                color = toolbarColor;
            }

            toolbarColor = color;
        } else {
            toolbarColor = themeColor;
        }

        toolbarTint = toolbarColor;
        int themeResId =  ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTint = ThemeUtils.getThemeColorOr(ThemeUtils.getThemeFromRes(this, themeResId), toolbarColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time view is looked up on first use and then reused.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is what onSaveInstanceState stores, and onCreate puts it back through this same
     * method. The title view is looked up again after onStop or playTrack clears it.
     */
    private void setTrackTitle(final String title) {
        // remember the status text so it can be restored
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it. Empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. If the menu is not built yet, the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        boolean deferProgress = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            // start once the menu item exists
            deferProgress = true;
        }
        startProgressWhenReady = deferProgress;
    }

    /**
     * Also clears any deferred request, so a menu built afterwards does not start a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the manager's current playlist to one built with only this screen's id, order, repeat
     * mode and class name. It then asks the manager to expand the resource arrays into tracks and
     * save the result. PLAYLIST_EXPANDED, or an ERROR with an expansion status, later stops the
     * spinner started here.
     */
    private void refreshPlaylist() {
        final Intent expand = new Intent("com.E.L.I.lab.dev3939.andapps008.Radio114951.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114951_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio114951/radio_playlist_200038_57219_114951";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Radio114951_PlaylistManager.setCurrentPlaylist(builder.build());

        expand.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114951_track_files);
        expand.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114951_track_titles);
        expand.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114951_track_descriptions);
        expand.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114951_track_types);
        expand.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Radio114951_playlist.json");
        expand.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        startRefreshProgress();
    }
}
