/*
 * Drives a radio screen: it lists a playlist in a RecyclerView, sends play, pause, stop, previous
 * and next requests to AudioService as start intents, and follows the service's state, position
 * and now-playing text through local broadcasts. The playlist comes either straight from four
 * resource arrays or, when it is expandable, from Radio127574_PlaylistManager. That manager is
 * started with LOAD, EXPAND or SAVE intents and hands its result back through a static current
 * playlist plus a broadcast. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so the receivers run only between those two calls.
 * Track-info dialogs, ringtone-style sound settings behind permission checks, sharing, and shuffle
 * and repeat modes kept in shared preferences hang off the list's menus.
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
 * Activity for one radio playlist. It is its own click listener for the control buttons and its
 * own track-click and context-menu listener for AudioListAdapter rows; updateTrackList passes this
 * three times to the adapter. The state shared between callbacks lives in fields declared after
 * the methods, chiefly playlist, audioService, cacheService and the trackInfo fields.
 */
public class Radio127574 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Used as the category of the Analytics events sent from this activity.
     */
    private static final String EVENT_PREFIX = "Radio";

    /**
     * Id stamped on the playlists this activity builds itself: the resource-built one in onCreate
     * and the bare one handed to the playlist manager in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Radio127574/radio_playlist_200038_57219_127574";

    /**
     * Name of the shared-preferences file holding the shuffle and repeat mode. It is separate from
     * getPreferences(MODE_PRIVATE), which savePlaybackPosition and updateTrackList use for the
     * list position.
     */
    private static final String PLAYLIST_PREFS =
        "com.E.L.I.lab.dev3939.andapps008.AudioActivity";

    /**
     * Keys under PLAYLIST_PREFS. The values are enum names, written by setPlaylistMode and
     * setRepeatMode and parsed back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences, written together by savePlaybackPosition. LIST_INDEX
     * is read back by updateTrackList to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Codes 1 to 3 serve twice: as runtime-permission request codes, and as the dialogResponse
     * that picks ringtone, notification or alarm in setRingtoneWithPermission and
     * onRequestPermissionsResult. Code 50 is the startActivityForResult code for the system
     * write-settings screen, matched in onActivityResult.
     */
    protected static final int REQUEST_FILE_SAVE_PERMISSION = 1;
    protected static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    protected static final int REQUEST_ALARM_PERMISSION = 3;
    protected static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * File the playlist manager reads, writes and expands into. The same name goes into the LOAD,
     * SAVE and EXPAND intents, and into the load intent attached to a download-then-play request.
     */
    private static final String PLAYLIST_FILENAME = "Radio127574_playlist.json";

    /**
     * Passed to the cache service's loadCache once cacheConnection reports the service connected.
     */
    private static final String CACHE_FILENAME = "Radio127574_cache.dat";

    private static boolean defaultEnabled = true;

    /**
     * The analytics title and type are fixed for this screen: the activity title resource and a
     * literal type string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio127574_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Sets up the views and the playlist but not the service. Binding happens in onStart, so
     * audioService is still null here and updateTrackList cannot auto-play yet; that waits for
     * onServiceConnected. The order matters: localBroadcastManager must exist before onStart
     * registers receivers. recyclerView and layoutManager must exist before updateTrackList or the
     * playlist receivers touch the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio127574_activity_title);

        // The music_controls stub is swapped for the radio controls. With View.NO_ID as the
        // inflated id, the inflated root keeps the id written in the radio_controls layout instead
        // of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, and its click is wired only when the
        // layout has it. updatePlayButtons uses the same lazy lookup when it toggles play and
        // pause.
        if (startButton == null) {
            startButton = (ImageButton) findViewById(R.id.play);
        }
        if (startButton != null) {
            startButton.setOnClickListener(this);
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

        // The layout manager is kept in a field for two readers: savePlaybackPosition reads the
        // first fully visible row from it, and updateTrackList scrolls it back to the saved row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state had the info dialog open or a fetch under way. It then
        // makes loadPlaylist receive 0 instead of DateUtils.DAY_IN_MILLIS as the maximum age.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch interrupted by recreation. onSaveInstanceState stores pendingTrack only when
            // it is non-null, so a non-null value here means the progress dialog was waiting for
            // this item.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is put back through setTrackTitleText, which writes it to the
            // statusText field again, so a second rotation keeps it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // startProgressWhenReady records a refresh spinner requested before the menu existed;
            // onCreateOptionsMenu expands the refresh item when it sees the flag.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // autoPlayTrack stays -1 unless the launching intent names a track. autoPlayOnConnect is
        // true only for a fresh launch that did not come from the notification: a first launch
        // gives true, while a rotation (saved state present) or a notification tap gives false.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = (savedInstanceState == null && ! fromNotification);

        // When the playlist manager is idle, this activity starts the playlist itself. When the
        // manager is already loading or expanding, no second request is sent; the result arrives
        // later through PlaylistManagerReceiver, which onStart registers.
        if (!Radio127574_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from PLAYLIST_FILENAME through the manager and gets
            // a refresh action. Otherwise the list is built synchronously from the four resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio127574_track_types,
                R.array.Radio127574_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // only accept a saved playlist younger than a day unless we are restoring track info
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The resource-built playlist takes its order and repeat mode from PLAYLIST_PREFS,
                // so shuffle and repeat choices survive a restart; className records this
                // activity's class.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_ID;
                Playlist.Builder trackBuilder = builder.withResources(this, R.array.Radio127574_track_files,
                    R.array.Radio127574_track_titles,
                    R.array.Radio127574_track_descriptions,
                    R.array.Radio127574_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.order = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                // Creates the adapter for the new playlist and scrolls to the saved row.
                // audioService is null at this point, so the auto-play branch is skipped.
                updateTrackList();
            }
        } else {
            // On recreation, playlistExpandable and needRefreshAction were already read from the
            // bundle; only a fresh start recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio127574_track_types, R.array.Radio127574_track_files);
            }
            // A running expansion gets its progress indicator back; showRefreshAction defers it if
            // the menu is not built yet.
            if (Radio127574_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(3); // AudioManager.STREAM_MUSIC
        // The ad goes into contentAdLayout, and onDelayedAdLoad reloads into the same container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Handles the control and indicator buttons. Play, pause and stop need a connected
     * audioService and do nothing without one. Previous and next go through the service only while
     * it plays this playlist. Otherwise they move the local playlist's cursor and redraw the list,
     * or show an error toast when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this playlist before the play intent, so TRACK_INDEX
                        // indexes the same list. The index comes from the local cursor, or is 0
                        // without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackToPlay = 0;
                        if (playlist != null) {
                            trackToPlay = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", trackToPlay);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        Analytics.trackEvent(EVENT_PREFIX, "Play", "Radio127574");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // isPlayingThisPlaylist is false when audioService is null, so the service
                    // calls in this branch have a service to use.
                    if (isPlayingThisPlaylist()) {
                        startService(
                            new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two orders. SEQUENTIAL becomes SHUFFLE and any other
                    // stored order becomes SEQUENTIAL, each with its toast.
                    if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                                        getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
                                        getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles one step per tap: OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    // setRepeatMode persists the new mode and shows the matching toast.
                    final Playlist.RepeatMode currentMode = getRepeatMode();

                    switch (currentMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                          getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                          getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                          getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share becomes an always-shown action with its own icon when shareOptionEnabled is set, and
     * is removed otherwise. The refresh item survives only when needRefreshAction is set. It is
     * kept in refreshItem so showRefreshAction and hideRefreshAction can expand and collapse it,
     * and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item = null;

        if (shareOptionEnabled) {
            // make the Share option prominent
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Without a refresh item, later showRefreshAction calls only set the pending flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * The refresh progress is the refresh item's expanded action view. If the menu has not been
     * created yet, the request is remembered in startProgressWhenReady, which onCreateOptionsMenu
     * checks and onSaveInstanceState keeps across rotation.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // the menu isn't ready yet, start the progress once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the progress view and clears the pending flag, so a menu created afterwards does
     * not start the spinner again. Called when an expansion finishes or fails, and from onStop.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns true for handled items. Unhandled ones go to the superclass, whose result is
     * returned; so do the shuffle items after they change the mode. The local statusText shadows
     * the field: it stays null for the repeat and shuffle items, so those changes show no toast,
     * and it is built only for share.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String statusText = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the refresh, so the rebuilt list can scroll
                // back to it in updateTrackList.
                savePlaybackPosition();
                expandPlaylist();
                Analytics.trackEvent(EVENT_PREFIX, "Refresh", "Radio127574");
                Analytics.trackScreenEvent(EVENT_PREFIX, "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                // Without a playlist, the repeat items fall through to the superclass instead of
                // changing the mode.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, statusText);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, statusText);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, statusText);
                } else {
                    handled = false;
                }
                break;

            // The share text is built in steps. First comes the service's now-playing text wrapped
            // in listening_to, unless it is empty or equals the no_track string. Then a space and
            // the item's uri are added when the current item has a link. Without a service track,
            // describeTrack of the local current item is used. If both give nothing, the station
            // name is wrapped in listening_to. Here the uri goes after the listening_to wrapping,
            // whereas describeTrack puts it inside.
            case R.id.share:
                statusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null &&
                        itemTitle.length() > 0 &&
                        ! itemTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (statusText.length() > 0) {
                            statusText = statusText + " ";
                        }
                        // Example: empty now-playing text with a linked item whose uri is u gives
                        // just u, with no leading space, because the space is added only after
                        // non-empty text.
                        statusText = statusText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = describeTrack(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, ConfigLoader.getStationName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);

                break;
            // The shuffle items change the mode and then leave handled false, so the superclass's
            // result is what gets returned.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, statusText);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, statusText);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The keys written here match those read in onCreate, so renaming one side loses that value on
     * rotation. The dialog's scroll offset is read from the live view only while the info dialog
     * is showing; otherwise no scroll key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // preserve the track whose info is being fetched so that it can be shown after recreation
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an in-flight info task with interruption and drops the item it was fetching. It also
     * forgets the service reference and stops the blink timer, so its runnable stops toggling the
     * time view.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the activity comes back from being stopped, an expandable playlist is brought up to
     * date from the status the manager recorded. EXPANDED triggers a new expansion, SAVED reloads
     * the file if it is under a day old, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            // see how the playlist was left last time
            PlaylistStatus lastStatus = Radio127574_PlaylistManager.readStatus(this);

            if (lastStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (lastStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground, so
     * updateTrackList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService unless a bind is done or under way. serviceBinding guards against a
     * second bindService before onServiceConnected arrives, and onStop clears both flags. The
     * three local receivers are registered only if null, and onStop nulls them, so each start
     * registers them once. audioService keeps its reference across onStop, so refreshPlaybackUi
     * can update the controls before the new connection arrives; on the first start it is null and
     * nothing happens.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // AudioServiceReceiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // PlaylistManagerReceiver hears the outcome of the LOAD, EXPAND and SAVE requests,
        // including errors.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Teardown mirrors onStart. An expandable playlist is saved unless the manager is already
     * saving or expanding. Then the cache sync task is cancelled, the service bind is undone, the
     * receivers are unregistered, and the cached title and seek bar views are dropped so they are
     * looked up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Radio127574_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested bind is undone too, connected or not. Both flags are reset so that onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With titleView null, refreshPlaybackUi writes the now-playing title again on the next
        // start, and setTrackTitleText looks the view up once more.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears the pending flag. A playlist result arriving
        // after onStop reaches no receiver, so nothing else would collapse it.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch color of -1 means no swatch: the controls keep their background, and only the text
     * and icon colors are recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // the music controls take the toolbar swatch color
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Picks the color for the control icons and texts. With textColor -1 it comes from the theme
     * named by the toolbar_theme attribute; if that attribute resolves to 0, themeColor keeps its
     * previous value, initially 0xdfffffff. toolbarTint is the theme's color, with themeColor as
     * the fallback. Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and
     * replaces its color; the title and current-time texts get the same color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFromRes(this, themeResId));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }

        toolbarTint = themeColor;
        int themeResId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTint = ThemeUtils.getThemeColorOr(ThemeUtils.getThemeFromRes(this, themeResId), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is delegated to the shared ThemeHelper, with the material
     * theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activities are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Creates the two managed dialogs used by showDialog. The info dialog's view is inflated into
     * trackInfoView so prepareDialog can fill it; OK and cancel both reset showingTrackInfo so
     * onSaveInstanceState does not restore it as open. Cancelling the progress dialog cancels the
     * fetch, forgets pendingTrack and removes the dialog, so the next showDialog builds a new one
     * and runs prepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);

                trackInfoBuilder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // make sure that we don't think we're still showing it
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // make sure that we don't think we're still showing it
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoBuilder.create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);

                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a task is recorded; a fetch that already reported through
                        // showTrackInfo has cleared trackInfoTask.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    /**
     * Runs on each showDialog call, before the dialog appears. For the progress dialog, this is
     * what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /**
     * Pushes the trackInfo fields into the track-info dialog's views.
     */
    void updateTrackInfoViews() {
        prepareDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts a fetch for the progress dialog.
     * The info branch runs only while showingTrackInfo is set and the view exists, which is why
     * showTrackInfo sets the flag before calling showDialog.
     */
    private void prepareDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    View view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        ((TextView)view).setText(
                            (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // Artist, album, year, stream info and description follow one pattern. A null
                    // or empty value hides its heading, rule and text; a value fills the text and
                    // shows all three. After fillTrackInfo, artist, album and year are empty, so
                    // those sections stay hidden.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistRuleView != null) {
                            artistRuleView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistRuleView != null) {
                            artistRuleView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            ((TextView) view).setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumRuleView = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            ((TextView)view).setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearRuleView = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearRuleView != null) {
                            yearRuleView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearRuleView != null) {
                            yearRuleView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            ((TextView)view).setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastRuleView != null) {
                            shoutcastRuleView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRuleView != null) {
                            shoutcastRuleView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            ((TextView)view).setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionRuleView != null) {
                            descriptionRuleView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRuleView != null) {
                            descriptionRuleView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            ((TextView)view).setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // restore the scroll position, e.g. after rotation
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Posting delays the scroll until after layout, when the content has a
                            // height to scroll through. trackInfoScrollY is 0 for fresh info and
                            // the saved offset after rotation.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // Starts the fetch for pendingTrack and keeps the task in trackInfoTask, so cancelling
            // the dialog or destroying the activity can stop it. Each path ends either in
            // showTrackInfo, reached directly or through the callback classes, or in an error
            // posted to the handler.
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A live stream is queried only if its uri is not the one that failed last
                        // time. A failed query records the uri in lastBadHtml (Radio127574_LoaderCallback) and
                        // still shows the dialog, with empty stream info.
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio127574_LoaderCallback(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // this stream already failed before
                            showTrackInfo(item, MetadataResult.empty());
                        }
                    } else {
                        pendingTrack = item;
                        MetadataCallback listener = new Radio127574_MetadataResultCallback(this, item);

                        // An asset is opened through the AssetManager, with its path joined to the
                        // playlist's folder; other items go through CacheLoadTask with their uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                            trackInfoTask = assetInfoTask;

                            try {
                                // local items are in the playlist's asset folder
                                final String assetName = item.uri;
                                // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                                // empty folder leaves a.mp3 unchanged.
                                String folder = playlist.folder;
                                String fullAssetName;
                                if (folder != null && (! "".equals(folder))) {
                                    fullAssetName = folder + "/" + assetName;
                                } else {
                                    fullAssetName = assetName;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetName)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio127574_ErrorTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            CacheLoadTask cacheLoadTask = new CacheLoadTask(listener);

                            trackInfoTask = cacheLoadTask;
                            cacheLoadTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so a toast is posted and the case
                    // is logged as an analytics error.
                    if (handler != null) {
                        handler.post(new Radio127574_UnableToGetInfoToast(this));
                    }
                    Analytics.trackScreenEvent(EVENT_PREFIX, "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Empties the trackInfo fields and forgets the finished fetch, as showTrackInfo does.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * Fresh info opens the dialog's scroll view at the top.
     */
    void updateTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a fetch. The task references are cleared at once, and the dialog switch is posted to
     * handler, which was created with the activity. showingTrackInfo is set before showDialog
     * because prepareDialog fills the views only when it is set. The analytics label depends on
     * whether the uri equals lastBadHtml at the moment the post runs.
     */
    void showTrackInfo(final AudioItem audioItem, final MetadataResult streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    Analytics.trackScreenEvent(EVENT_PREFIX,
                        "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Copies one item's details into the trackInfo fields that onPrepareDialog shows and
     * onSaveInstanceState keeps. Stream details are used only when streamInfo is non-null and is
     * not the object MetadataResult.empty() returns.
     */
    private void fillTrackInfo(AudioItem audioItem, MetadataResult streamInfo) {
        String shoutcastText;
        // The identity comparison singles out the shared object that MetadataResult.empty()
        // returns, which prepareDialog passes for a stream that failed before; the dialog then
        // shows no stream section.
        if (streamInfo != null && streamInfo != MetadataResult.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title Jazz with stream description Smooth gives Jazz, two line separators,
            // then Smooth; an empty description leaves the title alone.
            trackInfoTitle = streamInfo.getDescription().length() > 0
                ? audioItem.title + separator + separator + streamInfo.getDescription() : audioItem.title;
            // Five lines joined by the line separator, with none after the last. They are: online
            // or offline status (a non-zero online value means online), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                .append(getString(streamInfo.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // These are blank rather than null, but prepareDialog hides those sections either way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Plays one row. The local cursor moves first, whether or not a service is held. The item is
     * looked up through the adapter. Only when it exists and a service is held does the service
     * get the playlist, lose its auto-play flag and receive a play intent for the index. If the
     * service is not bound, the same intent is used to bind and onServiceConnected refreshes the
     * UI; otherwise the UI refreshes at once.
     */
    private void playTrack(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropping titleView makes refreshPlaybackUi write the new now-playing title.
            titleView = null;

            if (! serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        Analytics.trackEvent(EVENT_PREFIX, "Play", "Radio127574");
    }

    /**
     * Menu items encode the action as the group id and the track as the item id, so
     * onContextItemSelected reads both back from the chosen item. The groups are 6 for info, 1 for
     * ringtone, 2 for notification, 3 for alarm and 4 for share. Each sound or share entry appears
     * only when its flag allows it, and the ringtone entry also needs telephony. Nothing is added
     * without a playlist or for an invalid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                // devices without telephony support cannot use ringtones
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track, so the superclass handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return(super.onContextItemSelected(item));
        }

        switch(item.getGroupId()) {
            case 1: // ringtone
                // The three sound groups share one path. With write-settings access, the
                // storage-permission step runs now. Otherwise the user is sent to grant that
                // access first, and onActivityResult resumes with the same code and index.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_FILE_SAVE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_FILE_SAVE_PERMISSION, trackIndex);
                    }
                }
                break;

            case 2: // notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, trackIndex);
                    }
                }
                break;

            case 4: // share
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // An item that describeTrack can say nothing about is shared as the
                            // station name instead.
                            String statusText = describeTrack(audioItem);
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to, ConfigLoader.getStationName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // showDialog runs onPrepareDialog, whose progress branch starts the fetch
                        // for pendingTrack.
                        pendingTrack = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            // Queues a download and tells the cache service what to start when it finishes. That
            // is a PLAY intent wrapped as a PendingIntent, carrying the track index, playlist id,
            // manager prefix, title, and a second PendingIntent for reloading PLAYLIST_FILENAME.
            // Live and non-cacheable items are skipped.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLive()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching earlier ones built from the same intent, since the system tells
                        // PendingIntents apart by request code as well as by intent.
                        int autoPlayRequestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        final String savedTitle = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.audio.action.PLAY",
                            null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);

                        if (thisPlaylist != null) {
                            autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_ID",
                                thisPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio127574_PlaylistManager.getActionPrefix());
                        if (savedTitle != null && (! savedTitle.isEmpty())) {
                            autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TITLE", savedTitle);
                        }

                        Intent loadIntent = Radio127574_PlaylistManager.createLoadIntent(
                            this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent =
                            PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);

                        if (autoPlayPendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise it goes
                            // through a DOWNLOAD start intent carrying the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT",
                                    autoPlayPendingIntent);

                                startService(cacheIntent);
                            }
                            Analytics.trackEvent(EVENT_PREFIX, "Play", "Radio127574");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Plain download, sent with AUTOPLAY false when it goes as an intent.
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; this case has no intent route.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // play this track
                playTrack(trackIndex);
                Analytics.trackEvent(EVENT_PREFIX, "Play", "Radio127574");
                break;

            case 16: // pause
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewinds a track. When it is the service's current track, the player seeks to 0 and
            // the stored progress is zeroed. For another track only the stored progress is zeroed,
            // which needs the cache service. The list redraws only if something was reset.
            case 18: // start from the beginning
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service or, without one, through a
                        // DELETE start intent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return(super.onContextItemSelected(item));
        }

        // Every group handled above reports true, even when its conditions stopped it from acting.
        return(true);
    }

    /**
     * The request code picks the sound type: ringtone 1, notification 2 or alarm 4.
     * pendingSoundType holds the track index stored by setRingtoneWithPermission. A cancelled
     * request delivers empty arrays, which count as a refusal. Both pending values are reset
     * afterwards, whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FILE_SAVE_PERMISSION:
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, 1); // ringtone
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, 2); // notification
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, 4); // alarm
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant result, so canWriteSettings is asked again. When
        // access is now allowed and a request is pending, the storage-permission step continues
        // with the stored code and track index; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingSoundType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingSoundType);
                }
            } else {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
         }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The second parameter is the track index, stored in pendingSoundType. Both pending values are
     * set first, so the rationale dialog and the permission callback can resume the request. While
     * a dialog or system request is outstanding, the method returns early and leaves them set.
     * With the permission already held, it sets the sound straight away and clears them.
     */
    private void setRingtoneWithPermission(int dialogResponse, int trackIndex) {
        permissionRequestCode = dialogResponse;
        pendingSoundType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain first, then request the permission if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio127574.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);

                                    // onRequestPermissionsResult() will handle the result code from this
                                    break;

                                // The negative button, or any other, drops the pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        dialogResponse);

                // permissionRequestCode and pendingSoundType remain set for onRequestPermissionsResult
                return;
            }
        } else {
            // Permission is granted.
            switch(dialogResponse) {
                case REQUEST_FILE_SAVE_PERMISSION:
                    setItemAsSound(trackIndex, 1); // ringtone
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setItemAsSound(trackIndex, 2); // notification
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setItemAsSound(trackIndex, 4); // alarm
                    break;
                default:
                    break;
            }
        }

        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Refuses with a toast in these cases: external storage is not mounted, there is no playlist,
     * the index is invalid or gives no item, the item is a live stream, or a ringtone is asked for
     * on a device without telephony. The toast names the sound type where the code provides one.
     * Otherwise it starts SetRingtoneService with the item, the playlist's folder and the type.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {

            // An invalid index is treated like an absent item and gets the same error toast.
            if (! playlist.isValidIndex(trackIndex)) {
                audioItem = null;
            } else {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    return;
                }

                // Type 1, the ringtone, is the one type checked for telephony; notification and
                // alarm sounds skip this check.
                if (! hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(ringtoneIntent);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the file at the cache's
     * path for that uri exists on disk.
     */
    private boolean isCachedFile(String internetUri) {
        return cacheService != null && internetUri != null && internetUri.length() > 0
            && new File(cacheService.getFilePath(internetUri)).exists();
    }

    /**
     * Null counts as not new. Example: with lastBadHtml null, every non-null uri is new; after a
     * failure on uri u, only u is not new.
     */
    private boolean isNewHtml(String audioFeed) {
        return (audioFeed != null && (! audioFeed.equals(lastBadHtml)));
    }

    /**
     * Examples: title "Song", album "LP", artist "Band", year "1999" gives "Song (LP, Band,
     * 1999)"; with only the year, "Song (1999)"; with no title, just the uri. A non-empty result
     * is wrapped in listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String statusText = "";

        if (audioItem != null) {
            String itemTitle = audioItem.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean validAlbum = (album != null && album.length() > 0);
                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validYear = (year != null && year.length() > 0);

                // Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999),
                // since the first valid part opens the list without a comma.
                if (validAlbum || validArtist || validYear) {
                    statusText = itemTitle + " (";

                    if (validAlbum) {
                        statusText = statusText + album;
                        if (validArtist) {
                            statusText = statusText + ", " + artist;
                        }
                        if (validYear) {
                            statusText = statusText + ", " + year;
                        }
                    } else if (validArtist) {
                        statusText = statusText + artist;
                        if (validYear) {
                            statusText = statusText + ", " + year;
                        }
                    } else if (validYear) {
                        statusText = statusText + year;
                    }

                    statusText = statusText + ")";
                } else {
                    statusText = itemTitle;
                }

                // A linked item gets a space and its uri before the listening_to wrapping, so the
                // uri ends up inside the wrapped text; for uri u, Song becomes Song u.
                if (audioItem.hasLink()) {
                    if (statusText.length() > 0) {
                        // separated by spaces
                        statusText = statusText + " ";
                    }
                    statusText = statusText + audioItem.uri;
                }
            } else {
                // Without a title, the uri stands alone, with no parentheses or link suffix. A
                // null item or an empty uri returns the empty string, unwrapped.
                itemTitle = audioItem.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    statusText = audioItem.uri;
                }
            }
        }

        if (statusText.length() > 0) {
            statusText = getString(R.string.listening_to, statusText);
        }

        return(statusText);
    }

    private boolean canWriteSettings() {
        // Write-settings access is a special grant from API 23 on; earlier versions have no such
        // check and count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return(Settings.System.canWrite(this));
        } else {
            return(true);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present. PHONE_TYPE_NONE counts as absent,
        // which hides the ringtone menu entry and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending code and track and explains the need. On OK it opens the system
     * MANAGE_WRITE_SETTINGS screen for this package with startActivityForResult; cancel or back
     * clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingSoundType = trackIndex;

        String explanation = getString(R.string.write_settings_permission_request);

        showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps008"));
                            Radio127574.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                }
            });
        // onActivityResult() continues once the user returns from the settings screen
    }

    private void showPermissionDialog(
        String explanation,
        DialogInterface.OnClickListener dialogListener,
        DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on which; the cancel listener covers
        // cancelling the dialog with back.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Radio127574.this);
        dialogBuilder.setMessage(explanation)
            .setPositiveButton(android.R.string.ok, dialogListener)
            .setNegativeButton(android.R.string.cancel, dialogListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void showToast(String text) {
        // a single toast is reused so that a new message replaces the previous one
        if (text != null && text.length() > 0) {
            // Null or empty text is ignored. The toast is created once with empty text, and after
            // that only its text is replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Only 1, 2 and 4 have names; any other value throws IllegalArgumentException, so callers must
     * pass one of the three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;

        switch(ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored enum name, OFF when absent; valueOf throws IllegalArgumentException for
        // a name that RepeatMode does not define.
        return Playlist.RepeatMode.valueOf(getPlaylistPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    private void setCurrentTimeText(String timeText) {
        // The view is looked up lazily and kept; with no such view, the text is dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Updates the elapsed time, and the seek bar when one is held, from the service's position,
     * writing 0:00 when the position is -1. It posts itself again one second later only while the
     * service is playing, so the chain ends after pause or stop. refreshPlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. The intent
     * carries only resource ids, the file name and SAVE_AFTER_EXPANDING set to true. A bare
     * playlist with this activity's id, order, repeat mode and class is handed over first through
     * the static setCurrentPlaylist. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio127574_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Radio127574_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio127574_track_files);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio127574_track_titles);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio127574_track_descriptions);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio127574_track_types);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Makes newPlaylist the service's playlist while keeping the service on its track. When the
     * service's playlist is a different object from the playlist field yet matches newPlaylist,
     * the current track is carried over. The service's own index is reused if its playlist still
     * has the current item there; otherwise newPlaylist is searched by item, then by uri. A found
     * index is applied, and -1 leaves newPlaylist's cursor alone. A service playlist that does not
     * match newPlaylist makes the method return without changing the service.
     */
    private void mergePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (! servicePlaylist.isSameAs(playlist)) {
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // find the service's current item in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                        || ! AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem robotAudioItem = audioService.getCurrentItem();
                        if (robotAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(robotAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(robotAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied so the new list carries the service's state. A
                // service without a playlist skips all this and simply receives newPlaylist.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
            "com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.action.LOAD", null,
            this, Radio127574_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    private boolean isPlayingThisPlaylist() {

        // Both references must be present and the local playlist must match the service's.
        // Broadcast handling, button states, and previous and next all hinge on this.
        boolean playingThisPlaylist = (audioService != null) && (playlist != null)
            && playlist.matches(audioService.getPlaylist());

        return(playingThisPlaylist);
    }

    /**
     * The text is stored in statusText even when no view exists, so onSaveInstanceState keeps it
     * and the receivers can compare against it.
     */
    private void setTrackTitleText(String spanned) {
        statusText = spanned;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(spanned);
        }
    }

    /**
     * Applies an order to the local playlist and to the service's playlist, then persists it with
     * a synchronous commit; a toast appears only for non-empty text.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastText) {
        if (playlist != null) {
            playlist.order = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }

        SharedPreferences prefs = getPlaylistPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for the repeat mode, except that the service is updated through its own
     * setRepeatMode rather than through its playlist's field.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getPlaylistPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        // Reads the stored enum name, SEQUENTIAL when absent; valueOf throws
        // IllegalArgumentException for an unknown name.
        Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.valueOf(
            getPlaylistPrefs().getString(PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return(mode);
    }

    private SharedPreferences getPlaylistPrefs() {
        return(getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE));
    }

    /**
     * Records the first fully visible row, or 0 when none is. With a playlist, it also records the
     * playlist's state name and current index. commit writes synchronously, so the values are on
     * disk when it returns.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Points the list at the current playlist. The first call creates the adapter with this
     * activity as its three listeners; later calls swap the playlist in. It then scrolls to the
     * saved row and, once a service is held, handles auto-play: a requested track, or else track 0
     * when autoPlayOnConnect is set. Either plays only if the service is stopped, or paused on
     * another playlist. Example: a service paused on this same playlist gives no auto-play.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio127574));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !samePlaylist), since && binds tighter
                // than ||.
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The track request is one-shot: it is cleared once a service was seen, whether or
                // not playback started, and autoPlayOnConnect is cleared with it below.
                autoPlayTrack = -1;
            } else {
                if (! autoPlayOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnConnect = false;
        }
    }

    /**
     * Hands the current playlist over through the static slot, then asks the manager to SAVE it
     * under PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
            "com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.action.SAVE", null,
            this, Radio127574_PlaylistManager.class);
        playlistIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio127574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitleText. It is saved in the bundle, and the receivers compare
     * it with the no_track string.
     */
    private String statusText;

    /**
     * Passed to ConfigLoader.getStationName for the share fallback text.
     */
    int appNameResId = -1;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Reused by showToast so a new message replaces the one on screen.
     */
    private Toast toast = null;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in prepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Item whose info is being fetched. It is set before showDialog, cleared when the fetch ends
     * or is cancelled, and kept across rotation.
     */
    AudioItem pendingTrack;

    /**
     * View of the info dialog, inflated in onCreateDialog and read by prepareDialog and
     * onSaveInstanceState.
     */
    View trackInfoView;

    /**
     * The pending sound request: permission request code and track index, each -1 when none. They
     * are set before any permission dialog, and cleared when the request completes, is refused or
     * is dropped.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * The running fetch, cancelled from the progress dialog and from onDestroy.
     */
    MetadataTask trackInfoTask;

    /**
     * Vertical scroll of the info dialog's text; 0 for fresh info.
     */
    int trackInfoScrollY;

    /**
     * Texts for the info dialog. They are set by fillTrackInfo, cleared by clearTrackInfo and
     * saved across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Holds the last live-stream uri whose info query failed. The listener (Radio127574_LoaderCallback)
     * writes it, and isNewHtml reads it.
     */
    volatile String lastBadHtml;

    /**
     * Background color taken from the toolbar swatch for the controls.
     */
    private int toolbarColor;
    /**
     * Icon and text color for the controls, replaced by applyToolbarColors.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;

    /**
     * serviceBinding is true from bindService until onStop; serviceBound is true while connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context-menu entries and their handlers, initialised so that only sharing is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu promotes or removes the Share action.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Receivers registered in onStart, then unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private boolean retainingInstance;

    private TextView titleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private ImageButton pauseButton;
    private ImageButton startButton;
    private ImageButton stopButton;

    /**
     * True while the info dialog is open; saved across rotation and reset by the dialog's OK and
     * cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes through the playlist manager rather than straight from resources;
     * saved across rotation.
     */
    private boolean playlistExpandable;

    /**
     * Visibility that the next blink tick gives the time view.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the looper of the thread that builds the activity. Fetch results and error
     * toasts are posted to it.
     */
    private final Handler handler = new Handler();

    /**
     * On each tick the time view shows or hides and titleBlinkOn flips, which makes the time blink
     * while paused. startBlink starts it, and resetBlink stops it with the view left visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    });

    /**
     * Whether the refresh action belongs in the menu, and whether its progress should start once
     * the menu exists; both are saved across rotation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions fall
     * back to start intents.
     */
    private AudioCacheService cacheService;
    private TrackInfoTask cacheRecords;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track requested by the launching intent, or -1 when none; consumed once a service is
     * available.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh launch that did not come from the notification, and cleared after the first
     * auto-play decision.
     */
    private boolean autoPlayOnConnect;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The refresh menu item while the menu keeps it, else null.
     */
    private MenuItem refreshItem;

    /**
     * Links this activity with AudioService once bound. On connect it refreshes the controls and
     * starts the blink when the service is paused on this playlist. It then reconciles playlists:
     * a non-empty service playlist that matches is adopted as the same object, an empty or absent
     * one is replaced by this playlist, and a non-matching one is left alone. Finally an auto-play
     * request is served, the explicit track before track 0.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef holds the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // merge our playlist with the audio service's playlist if it has one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // The activity and the service then share one playlist object, so cursor
                        // changes made by either are seen by both.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service without tracks takes this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track wins and clears autoPlayOnConnect, so track 0 is not also
                // played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    // don't also auto-play track zero
                    autoPlayOnConnect = false;
                    return;
                }

                if (autoPlayOnConnect) {
                    playTrack(0);

                    autoPlayOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service selects its file and loads CACHE_FILENAME. On disconnect, the
     * bound flag and cacheRecords are dropped, while cacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRecords = null;
        }
    };

    private AudioService audioService;

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                // the broadcast is about a different playlist
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps008.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.STATE");

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Preparing and Playing show the pause button; Paused and Stopped show play. The
                // blink runs only in Paused. Stopped also zeroes the progress and blanks the title
                // unless it already reads no_track.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        resetBlink();

                        // start the progress UI at zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);

                        resetBlink();

                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlink();

                        break;

                    case Stopped:

                        resetProgress();

                        updatePlayButtons(false);

                        resetBlink();

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;

                    default:
                        break;
                }
                // Every state change redraws the list, so the rows reflect the player's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.POSITION_CHANGED".equals(action)) {

                if ( seekBar != null) {

                    // A missing extra reads as position 0.
                    int seekBarPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekBarPosition);
                    setCurrentTimeText(TimeFormat.format(seekBarPosition));

                } else {

                    int seekBarPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekBarPosition));

                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // This local shadows the statusText field, which is reached through
                // Radio127574.this. Empty text becomes the no_track string. While the service is
                // stopped, a title other than no_track is replaced by an empty one. Example:
                // stopped, with the field Song A and new text Song B, gives an empty title.
                String statusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.NOW_PLAYING_TEXT");

                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Radio127574.this.statusText != null &&
                            (! Radio127574.this.statusText.equals(getString(R.string.no_track)))) {
                            statusText = "";
                        }
                    }
                }

                setTrackTitleText(statusText);

            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.ERROR".equals(action)) {

                // Error messages are shown in the title and kept in statusText, like any title.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's static
     * playlist and put the stored repeat and order on it. They merge it with the service, rebuild
     * the list, and hand it over if the service had no playlist or was on the old one. LOADED also
     * saves it and refreshes the controls, EXPANDED also stops the refresh spinner, and NOT_LOADED
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // playlist.
                boolean playThisPlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder currentPlaylistMode = getPlaylistMode();

                Playlist newPlaylist = Radio127574_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    // The stored preferences win over whatever order and repeat mode the loaded
                    // playlist held.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.order = currentPlaylistMode;

                    // merge the playlist contents with the service's playlist
                    mergePlaylist(playlist);

                    updateTrackList();

                    savePlaylist();

                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }

                }

            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playThisPlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder currentPlaylistMode = getPlaylistMode();

                Playlist newPlaylist = Radio127574_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.order = currentPlaylistMode;

                    mergePlaylist(playlist);

                    updateTrackList();

                    // if the old playlist was already playing, let this one take over
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                hideRefreshAction();

            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio127574.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error stops the spinner; save and load errors cause no
                    // action here.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The activity's playlist. It is built in onCreate or delivered by the playlist manager, and
     * replaced by the service's own object when onServiceConnected finds a match.
     */
    private Playlist playlist;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the playlist in the background and reports whether any record
     * changed. owner must be assigned before execute, since doInBackground reads it at once.
     * cancel(true) in onStop stops the loops between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio127574 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean cachingAllowed = ConnectionPolicy.allowsCache();
                boolean downloadAllowed = ConnectionPolicy.allowsDownload();
                // With a service held, keep flags are corrected as in the branch below, and
                // further updates follow. Queued downloads start when downloads are allowed, and
                // stale PLAYING or STREAMING marks on other items become STOPPED. The service's
                // current item on this playlist is marked STREAMING, PLAYING or PAUSED, and a
                // current item that is neither playing nor paused is skipped.
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // Keep-flag rule: a kept item loses the flag when caching is off
                                // or its file is gone. An unkept DOWNLOADED item gains the flag if
                                // caching is on and the file exists; otherwise it drops back to
                                // NONE.
                                if (cacheItem.keep) {
                                    if (!(cachingAllowed && owner.isCachedFile(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && owner.isCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the keep-flag rule runs. Example: a kept item whose
                    // file exists, with caching allowed, is skipped and counts as no change.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (cachingAllowed && owner.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && owner.isCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, or records left unchanged, leave the list as it is.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Brings the controls up to date from the service, but only when it plays this playlist. The
     * title is written only when titleView is null, which it is after onStop or after playTrack
     * dropped it. With a track, the time is shown, and the one-second progress chain starts while
     * playing if a time view exists; without a track the time reads 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                setCurrentTimeText(currentPosition != -1 ? TimeFormat.format(currentPosition) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Playing counts only for this playlist. Example: a service playing another playlist, with
     * playing true, still shows the play button and hides pause.
     */
    private void updatePlayButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());

        if (startButton == null) {
            startButton = (ImageButton) findViewById(R.id.play);
        }
        if (startButton != null) {
            if (playing) {
                startButton.setVisibility(View.GONE);
            } else {
                startButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the seek bar, looked up lazily, and the time text to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops blinking and leaves the time view visible, so a stop mid-blink does not leave it
     * hidden. Nothing happens until the time view has been found.
     */
    private void resetBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking starts on Paused: from the state broadcast, from a service connection, or after a
     * loaded playlist.
     */
    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

}
