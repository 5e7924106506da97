/*
 * Shows one audio playlist as a list with a control bar (seek bar, play/pause, previous/next,
 * shuffle and repeat) and drives playback through AudioService, using both its intents and a bound
 * reference. In onCreate the playlist is either built at once from string-array resources or
 * requested from the Audio76696_PlaylistManager service, which answers by local broadcast.
 * PlaylistManagerReceiver then takes the result from the manager's static current-playlist slot,
 * aligns it with the service's copy and redraws the list. onStart binds the service and registers
 * three local receivers, and onStop saves, unbinds and unregisters them, so those two callbacks
 * must stay paired. Ringtone requests and the track info dialog keep their progress in fields that
 * outlive permission dialogs and, through the saved Bundle, activity recreation.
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
import android.content.res.Resources;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

public class Audio76696 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Playlist shown in the list. It is null until it is built in onCreate or delivered by the
     * playlist manager, so nearly every user checks it first. onServiceConnected replaces it with
     * the service's own copy when the two match.
     */
    private Playlist currentPlaylist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed and reset
     * to -1 by whichever of refreshPlaylistView or onServiceConnected first has both a playlist
     * and a service.
     */
    private int autoPlayTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect. bindRequested covers the
     * gap from bindService to the callback, so onStop can unbind a binding that has not connected
     * yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Refresh action from the options menu. It is null before the menu exists or when the menu
     * item was removed, so startRefreshAnimation records the request in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 to
     * play once the playlist and the service are both available.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing so that
     * onSaveInstanceState can store it and refreshPlayerUi can compare it with the no_track
     * placeholder.
     */
    private String statusText;
    /**
     * Visibility that the next blink tick gives to the current-time text. The tick flips it after
     * each use.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;

    /**
     * Maps a RingtoneManager type constant to its localized label for toasts. Any value other than
     * the three constants throws IllegalArgumentException, so callers pass only those.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Builds "listening to" text from the item. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)". A link is appended after a space. An item without a title
     * contributes only its uri, and a null item contributes an empty string. Non-empty text is
     * wrapped in the listening_to string; empty text stays empty.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;

            // A titled item ignores its uri unless hasLink() says so. An untitled item shares the
            // uri alone and has no link step.
            if ((title == null) || (title.length() == 0)) {
                // Get Episode item URI.
                String episodeUri = item.uri;

                if (episodeUri != null && (episodeUri.length() > 0)) {
                    shareText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean isArtistAvailable = artist != null && (artist.length() > 0);
                boolean isAlbumAvailable = album != null && (album.length() > 0);
                boolean isYearAvailable = year != null && (year.length() > 0);

                shareText = title;

                // The bracket is added only when at least one of artist, album and year is
                // present, joined with ", " in that order. For example, album "B" with year "2001"
                // and no artist gives "Song (B, 2001)".
                if (isArtistAvailable || isAlbumAvailable || isYearAvailable) {
                    shareText += " (";

                    if (isArtistAvailable) {
                        shareText += artist;

                        if (isAlbumAvailable)
                            shareText += ", " + album;

                        if (isYearAvailable)
                            shareText += ", " + year;
                    } else if (isAlbumAvailable) {
                        shareText += album;

                        if (isYearAvailable)
                            shareText += ", " + year;
                    } else if (isYearAvailable)
                        shareText += year;

                    shareText += ")";
                }

                if (item.hasLink()) {
                    if (shareText.length() > 0)
                        shareText += " ";

                    shareText += item.uri;
                }
            }
        }

        // listening_to is applied only to non-empty text, so callers can test for length 0 to
        // detect "nothing to share" and supply their own fallback.
        return (shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText);
    }

    /**
     * Configuration index used for the station name in share fallbacks. It stays -1 until onCreate
     * loads the default from ConfigLoader.
     */
    int configIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list row of a ringtone request that is
     * waiting on a permission dialog. Both go back to -1 when the request completes, is denied or
     * is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    private static boolean initialized = true;

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * The type doubles as the permission request code, so onRequestPermissionsResult can tell the
     * three kinds apart and apply the right one to pendingIndex.
     */
    private void requestSetSound(final int type, final int index) {
        pendingRequestCode = type;
        pendingIndex = index;

        // On Android 6.0 and above we need permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, our own dialog is shown first and the real
            // permission request waits for its positive button. Otherwise the system prompt is
            // shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog attaches this listener to both buttons, so
                                // the which value separates OK (request the permission) from
                                // Cancel (drop the pending request).
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio76696.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        };

                showPermissionDialog(permissionRequest, listener, cancelListener);
            } else {
                // Without a rationale the system prompt opens at once, and its answer reaches
                // onRequestPermissionsResult with this type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Translates the menu-group type into the RingtoneManager constant that applySound and
            // SetRingtoneService expect. For example, 2 becomes TYPE_NOTIFICATION. Any other type
            // does nothing.
            switch (type) {
                case 1: {
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request finished synchronously, so the pending pair is cleared. Otherwise a
            // later onActivityResult could replay it.
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Runs a chain of guards before handing the item to SetRingtoneService: external storage
     * mounted, a playlist present, a valid row, a file rather than a live stream, and a telephony
     * device when the target is the ringtone. Each failed guard shows a toast and returns. The
     * service gets the item, the playlist folder and the type.
     */
    private void applySound(int index, int type) {
        // "mounted" is the value Environment uses for mounted external storage. Any other state,
        // such as removed or shared, stops here.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An out-of-range index leaves item null, and the next check reports it rather than
        // letting getItem fail.
        if (currentPlaylist.isValidIndex(index))
            item = currentPlaylist.getItem(index);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone needs a phone. Notification and alarm sounds still go through on
        // devices that report no phone type.
        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.AUDIO_FOLDER",
                currentPlaylist.folder);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * Publishes an empty playlist with the current shuffle and repeat preferences in the manager's
     * static slot, then starts an EXPAND request that carries the resource ids of the track
     * arrays. The manager fills and saves the playlist, and answers with PLAYLIST_EXPANDED or
     * ERROR, which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio76696_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        // Same id as the playlist built directly in onCreate, so both sources describe the same
        // playlist.
        builder.id = "Audio76696/playlist_200038_57219_76696";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getOrderPref();
        builder.repeatMode = getRepeatModePref();
        builder.className = getClass().getName();

        Playlist newPlaylist = builder.build();
        // The slot has to be filled before startService, because the manager reads its target
        // playlist from there rather than from the intent.
        Audio76696_PlaylistManager.setCurrentPlaylist(newPlaylist);

        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio76696_track_files);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio76696_track_titles);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio76696_track_descriptions);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio76696_track_types);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Audio76696_playlist.json");
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Publishes currentPlaylist in the manager's static slot and then asks the manager to write it
     * to the same JSON file that LOAD and EXPAND use.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.action.SAVE", null,
                this, Audio76696_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Audio76696_playlist.json");

        Audio76696_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(serviceIntent);
    }

    /**
     * Attaches the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by savePrefs. Finally it tries the pending autoplay, which needs both a playlist and a
     * bound service. Otherwise the flags stay set and onServiceConnected handles them.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // If current adapter is null.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this,
                            currentPlaylist, R.layout.audio_list_row_audio76696));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        // Restore saved list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Reads the activity-private preferences that savePrefs writes, not the shared file
            // used for shuffle and repeat. 0 is the default on first run.
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or is paused on a different
                // playlist. A track that is already playing is never interrupted. For example,
                // paused on this same playlist does not restart.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);

                // An explicit index takes priority over autoPlayFirst and is consumed here whether
                // or not playback started.
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            } else {
                // Neither autoplay request is pending, so there is nothing to clear.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Reads the saved shuffle order from the shared preference file, defaulting to SEQUENTIAL. The
     * later fallback chain (playlist, then service, then SEQUENTIAL) only runs when the
     * preferences object is null.
     */
    private Playlist.PlaylistOrder getOrderPref() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String orderString = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no enum
            // constant.
            order = Playlist.PlaylistOrder.valueOf(orderString);
        }

        if (order == null) {
            if (currentPlaylist != null)
                order = currentPlaylist.order;
            else if (audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Same lookup as getOrderPref for the repeat mode under "REPEAT_MODE", defaulting to OFF, with
     * valueOf throwing on an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Named preference file that holds the shuffle and repeat choices. It is separate from
     * getPreferences, which holds the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps008.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row under "listIndex", plus the playlist's state name and
     * current index. NO_POSITION (an empty or not yet laid out list) is stored as 0. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void savePrefs() {
        // Save list position and current Playlist.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null) {
                        String stateString = currentPlaylist.state.name();
                        editor.putString("playerState", stateString);

                        int currentTrack = currentPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service's playlist matches currentPlaylist, whether audio is
     * playing, paused or stopped. Control-bar actions use it to decide whether to talk to the
     * service or only move the local cursor.
     */
    private boolean isServicePlaying() {
        return ((audioService != null) &&
                (currentPlaylist != null) && currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * Gates the ringtone entry in the context menu and its handler. The ringtone entry also needs
     * isPhoneDevice().
     */
    private boolean canSetRingtone = false;
    /**
     * Below Android 6.0 writing system settings needs no runtime grant, so the result is true.
     * From 6.0 on it is whatever Settings.System.canWrite reports for this app.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE blocks
        // ringtone setting.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gate the notification, alarm and share entries in the context menu and their handlers.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu honours once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Always clears the deferred flag, so a stop that arrives before the menu exists cancels the
     * earlier start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist JSON if it is no older than maxAgeInMillisecs.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver falls back
     * to expandPlaylist on the second.
     */
    private void startLoadService(long maxAgeInMillisecs) {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.action.LOAD", null,
                this, Audio76696_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Audio76696_playlist.json");
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(serviceIntent);
    }

    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and it is saved across rotation together with the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Item whose info the progress dialog is fetching. It is saved under "GettingTrackInfo" so a
     * recreated activity still knows which item the fetch was for.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask currentTask;

    private TextView titleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76696_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Lazily caches the title view and always records statusText, even when the view is missing,
     * so the text survives to onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Drops the cached title view so the next setTrackTitle looks it up again, for example after
     * onStop or after a new track starts.
     */
    private void trackTitleViewReset() {
        titleView = null;
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(text);
    }
    /**
     * Cached seek bar. onStop nulls it and refreshPlayerUi looks it up again.
     */
    private SeekBar seekBar;

    @Override
    public void onItemClick(int clickedPosition) {
        // A negative position (a row that is no longer bound) is ignored.
        if (clickedPosition < 0)
            return;

        playTrack(clickedPosition);
        Analytics.trackEvent("Audio", "Play", "Audio76696");
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action and the item id
     * encodes the row; onContextItemSelected decodes both. For example, share on row 3 is group 4,
     * id 3.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int clickedPosition) {
        if ((currentPlaylist == null) || !currentPlaylist.isValidIndex(clickedPosition))
            return;

        AudioItem item = currentPlaylist.getItem(clickedPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info. It is offered only when the row's item exists.
            menu.add(6, clickedPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && isPhoneDevice())
            menu.add(1, clickedPosition, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, clickedPosition, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, clickedPosition, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, clickedPosition, 0, R.string.audio_context_menu_share);
    }

    private void updatePlayPauseButtons(boolean showPauseButton) {
        // The pause button shows only if it was asked for and the service is on this playlist.
        // Exactly one of the two buttons ends up visible.
        showPauseButton = showPauseButton && isServicePlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Created at field initialisation, so it posts to the looper of the thread that constructs the
     * activity, which is the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and time text once, then reposts itself every 1000 ms only while the
     * service reports playing. A pause or stop ends the loop at the next tick. A position of -1
     * means no position, shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position;
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns the bar and the current-time text to zero, looking up the bar first if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Text shown in the track info dialog. All of it is written to the saved Bundle so the dialog
     * can be refilled after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids of the managed dialogs. showDialog routes them to onCreateDialog and onPrepareDialog
     * below.
     */
    static final int TRACKINFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    private View trackInfoView;
    /**
     * Stream uri remembered as having given no metadata. It is volatile so a write from another
     * thread is seen on the UI thread, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * False for a null uri or for the uri stored in lastBadHtml. This lets onPrepareDialog skip a
     * stream fetch already known to fail.
     */
    private boolean isNewTrackHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Callable from any thread: it clears the fetch state at once, then posts the dialog work to
     * the main handler. Metadata adds its description under the title after a blank line and fills
     * the station status section. Artist, album and year are blanked, so updateTrackInfoViews
     * hides those sections.
     */
    void showTrackInfo(final AudioItem item, final MetadataResult metadata) {
        currentTask = null;
        pendingItem = null;

        // Show result even if empty.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    // Reference comparison with the shared empty result, so only a real result
                    // fills the status section.
                    if ((metadata != null) && (metadata != MetadataResult.empty())) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = item.title;

                        if (metadata.getDescription().length() > 0)
                            trackInfoTitle += newLine + newLine + metadata.getDescription();

                        // On separate lines: State, Listeners (Current/Total), Listeners Peak, Max Listeners, Bitrate
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG);

                    String label = isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackScreenEvent("Audio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Called on return from the system write-settings screen. If the grant is now present, the
     * saved request is replayed through requestSetSound, which may still ask for storage
     * permission. Otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingIndex != -1)
                        requestSetSound(pendingRequestCode, pendingIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Records the request and asks the user to allow writing system settings. OK opens the system
     * screen for this package with request code 50, which onActivityResult resumes. Cancel,
     * negative or back clears the pending pair.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingRequestCode = type;
        pendingIndex = index;

        String permissionRequest = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps008"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                };

        showPermissionDialog(permissionRequest, listener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which must test which. Dismissing with back goes to
     * cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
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

    private Toast toast = null;

    /**
     * Keeps a single Toast and replaces its text, so quick successive messages reuse it instead of
     * queueing new ones. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, updates the indicator and
     * stores the mode name under "REPEAT_MODE". The toast is shown only for non-empty text. A null
     * mode would throw at name().
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeString = mode.name();
                editor.putString("REPEAT_MODE", modeString);
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * Sets the order on both playlists and stores it under "PLAYLIST_MODE". When shuffling, the
     * service's playlist takes a copy of the local shuffled order so the list and playback agree.
     * It reshuffles on its own only when the sizes differ.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder newOrder, String toast) {
        if (currentPlaylist != null) {
            currentPlaylist.order = newOrder;

            if (newOrder == Playlist.PlaylistOrder.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist playbackPlaylist = null;

        if (audioService != null)
            playbackPlaylist = audioService.getPlaylist();

        if (playbackPlaylist != null) {
            playbackPlaylist.order = newOrder;

            if (newOrder == Playlist.PlaylistOrder.SHUFFLE) {
                boolean copiedPlaylist = false;

                if (currentPlaylist != null) {
                    // The copy needs a local shuffle and either an empty service list or equal
                    // sizes. For example, 10 shuffled items against 10 originals are copied, while
                    // 8 against 10 make the service shuffle itself.
                    if ((currentPlaylist.shuffledItems != null) &&
                            ((playbackPlaylist.originalItems == null) ||
                                    (playbackPlaylist.originalItems.size() == 0) ||
                                    (currentPlaylist.shuffledItems.size() == playbackPlaylist.originalItems.size()))) {
                        // Copy shuffle list.
                        playbackPlaylist.shuffledItems = new ArrayList<>(currentPlaylist.shuffledItems);
                        copiedPlaylist = true;
                    }
                }

                if (!copiedPlaylist)
                    playbackPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String orderString = newOrder.name();
                editor.putString("PLAYLIST_MODE", orderString);
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * Default tint until applyThemeColors replaces both values from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = activeColor;
    private int toolbarColor;

    /**
     * SHUFFLE only retints the current drawable. SEQUENTIAL and any other value reset the shuffle
     * icon and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
                case SEQUENTIAL: {
                    Resources res = getResources();
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    Resources res = getResources();
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK: {
                    Resources res = getResources();
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    Resources res = getResources();
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call below replaces this one, so the icon ends up
                    // tinted with activeColor.
                    int filterColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(filterColor);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    Resources res = getResources();
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    // Default to repeat inactive.
                    Resources res = getResources();
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Chooses activeColor from the given text color or, for -1, from the toolbar theme's text
     * color. inactiveColor comes from the theme's color, falling back to activeColor. Transport
     * buttons and time texts get activeColor; the shuffle and repeat indicators get inactiveColor
     * until their update methods retint them.
     */
    private void applyThemeColors(int color) {
        // -1 means no text color was given; take it from the toolbar theme.
        if (color == -1) {
            int theme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            // With no toolbar theme, activeColor keeps its previous value.
            if (theme != 0) {
                int themeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemeFromRes(this, theme));
                color = themeColor;
                activeColor = themeColor;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int defaultColor = activeColor;
            int themeColor =
                    ThemeUtils.getThemeColorOr(ThemeUtils.getThemeFromRes(this, theme), defaultColor);

            inactiveColor = themeColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView currentTrackTitle = (TextView) findViewById(R.id.track_title);
        if (currentTrackTitle != null)
            currentTrackTitle.setTextColor(activeColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbarSwatch of -1 leaves the control bar background unchanged. The text swatch is passed
     * on even when it is -1, which selects the theme fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textSwatch);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio76696_activity_title);

        // Inflates the control bar into the stub. NO_ID keeps the id set in the inflated layout,
        // so later lookups of R.id.music_controls find the bar itself.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();

            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list must exist in the layout; there is no null check before it is used.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (configIndex == -1)
            configIndex = ConfigLoader.getDefaultIndex(this);
        boolean doAutoPlayTrack = false;
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // States we need to restore across orientation change, or when frozen.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // Restores the title text before the service connects, so the bar does not flash
                // empty.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            // Applies when called from a Notification.
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh start that did not come from a notification asks for the first track to
        // autoplay.
        if ((savedInstanceState == null) && !launchedFromNotification) {
            // If started for the first time, autoplay first track.
            doAutoPlayTrack = true;
        }

        autoPlayFirst = doAutoPlayTrack;

        // When the manager is already loading or expanding, no new request is started. Its
        // broadcast will still reach the receiver registered in onStart.
        if (!Audio76696_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio76696_track_types, R.array.Audio76696_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load data asynchronously if stale (one day ago).
                long maxAgeInMillis = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                startLoadService(maxAgeInMillis);
            } else {
                // For a playlist that cannot be expanded, everything is built synchronously from
                // the four resource arrays and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio76696/playlist_200038_57219_76696";
                builder = builder.withResources(this, R.array.Audio76696_track_files,
                        R.array.Audio76696_track_titles,
                        R.array.Audio76696_track_descriptions,
                        R.array.Audio76696_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = getOrderPref();
                builder.repeatMode = getRepeatModePref();
                builder.className = getClass().getName();
                currentPlaylist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the expandable flags come from the Bundle; only a fresh start
            // recomputes them.
            if ((savedInstanceState == null)) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio76696_track_types, R.array.Audio76696_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio76696_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its own icon, or removed entirely when
        // disabled.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A start requested before the
        // menu existed runs now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entry that matches the stored order and repeat mode each time the menu is
     * shown, so it follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getOrderPref() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModePref();
                int checkedId = R.id.repeat_mode_off;

                // ONE_TRACK and ALL_TRACKS select their own entries; any other mode leaves the
                // "off" entry checked.
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoTask cacheRecords;
    private CacheSyncTask cacheSyncTask;

    /**
     * False when the cache service is not connected or the name is empty; otherwise it checks the
     * file on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that aligns each playlist item's cache record with the files on disk, the
     * connection policy and, when bound, the service's playback state. The activity field has to
     * be set before execute. The Boolean result tells onPostExecute whether any record changed and
     * the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio76696 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean itemsSynced = false;

            if ((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean allowCache = ConnectionPolicy.allowsCache();
                boolean allowDownload = ConnectionPolicy.allowsDownload();

                if (activity.audioService != null) {
                    boolean servicePlaylistMatches = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // A placeholder item is used when the service is on another playlist. Every
                    // status update below also requires servicePlaylistMatches.
                    AudioItem serviceItem = servicePlaylistMatches ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.currentPlaylist.size();
                    for (int itemIndex = 0; itemIndex < count && !isCancelled(); ++itemIndex) {
                        AudioItem playlistItem = activity.currentPlaylist.getItem(itemIndex);

                        if (playlistItem == null)
                            continue;

                        String fromUri = playlistItem.uri;
                        boolean isCurrentItem = playlistItem.isSameTrack(serviceItem);

                        if (activity.audioCacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                            // A kept item loses its keep flag when caching is disallowed or its
                            // file is gone. A downloaded but unkept item gains the flag if its
                            // file exists, or drops back to NONE if it does not.
                            if (cacheItem.keep) {
                                if (!(allowCache && activity.cacheFileExists(cacheItem.fileName))) {
                                    // Clear the "keep" flag for this item if the cache file does
                                    // not exist.
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    itemsSynced = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    // Clear the "download" state for this item if the cached
                                    // file does not exist.
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                itemsSynced = true;
                            }

                            // The state is read from the record fetched before the updates above.
                            // A queued item starts downloading only if downloads are allowed and
                            // the item is cacheable and not live.
                            CacheItem.CacheState state = cacheItem.state;

                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                                    activity.audioCacheService.download(playlistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!servicePlaylistMatches || !isCurrentItem)) {
                                // The track is not the one being played; change its state to STOPPED.
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                itemsSynced = true;
                            }
                        }

                        if (servicePlaylistMatches && isCurrentItem) {
                            CacheItem.CacheState newState;

                            // The service's current item becomes STREAMING, PLAYING or PAUSED. A
                            // stopped service leaves its record unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused())
                                newState = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            activity.audioCacheService.setItemStatus(fromUri, newState);
                            itemsSynced = true;
                        }
                    }
                } else {
                    // With no service there is no playback state, so only the keep and downloaded
                    // reconciliation runs.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = activity.currentPlaylist.getItem(i);

                        if (track == null)
                            continue;

                        String fromUri = track.uri;

                        if (activity.audioCacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.keep) {
                                if (allowCache && activity.cacheFileExists(cacheItem.fileName))
                                    continue;

                                // Clear the "keep" flag for this item if the cache file does
                                // not exist.
                                activity.audioCacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    // Clear the "download" state for this item if the cached
                                    // file does not exist.
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }

                            itemsSynced = true;
                        }
                    }
                }
            }

            return itemsSynced;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only on a real change, and not after cancellation, which onStop requests.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {}
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the service object, so calls go straight to it.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file, then loads this activity's own cache records.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Audio76696_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and the records are dropped; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheRecords = null;
        }
    };

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case TRACKINFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies its own container. The
                // view is kept for updateTrackInfoViews and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and forgets it, so no result dialog appears later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Pushes the track info fields into the dialog's views. Each section is hidden when its text
     * is null or empty.
     */
    void updateTrackInfoViews() {
        // Does nothing unless the dialog is meant to be showing and its view exists.
        if (!showingTrackInfo || (trackInfoView == null))
            return;

        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleView != null) {
            // An empty title shows the track_has_no_title text instead of a blank line.
            CharSequence title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                    (trackInfoTitle) : (getString(R.string.track_has_no_title));
            titleView.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);

            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if (artistView != null) {
                artistView.setText(trackInfoArtist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);

            if (artistLine != null)
                artistLine.setVisibility(View.GONE);

            if (artistView != null)
                artistView.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null)
                albumHeading.setVisibility(View.VISIBLE);

            if (albumLine != null)
                albumLine.setVisibility(View.VISIBLE);

            if (albumView != null) {
                albumView.setText(trackInfoAlbum);
                albumView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null)
                albumHeading.setVisibility(View.GONE);

            if (albumLine != null)
                albumLine.setVisibility(View.GONE);

            if (albumView != null)
                albumView.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null)
                yearHeading.setVisibility(View.VISIBLE);

            if (yearLine != null)
                yearLine.setVisibility(View.VISIBLE);

            if (yearView != null) {
                yearView.setText(trackInfoYear);
                yearView.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null)
                yearHeading.setVisibility(View.GONE);

            if (yearLine != null)
                yearLine.setVisibility(View.GONE);

            if (yearView != null)
                yearView.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.VISIBLE);

            if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.VISIBLE);

            if (shoutcastView != null) {
                shoutcastView.setText(trackInfoShoutcast);
                shoutcastView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.GONE);

            if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.GONE);

            if (shoutcastView != null)
                shoutcastView.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null)
                descriptionHeading.setVisibility(View.VISIBLE);

            if (descriptionLine != null)
                descriptionLine.setVisibility(View.VISIBLE);

            if (descriptionView != null) {
                descriptionView.setText(trackInfoDescription);
                descriptionView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    // The scroll is posted so it runs after the new text has been laid out;
                    // otherwise the offset would be clamped to the old height.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null)
                descriptionHeading.setVisibility(View.GONE);

            if (descriptionLine != null)
                descriptionLine.setVisibility(View.GONE);

            if (descriptionView != null)
                descriptionView.setVisibility(View.GONE);
        }

    }

    /**
     * Empties the track info fields and forgets the finished fetch, so a rotation does not start
     * it again.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * A new result is shown from the top of the dialog.
     */
    void updateTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * For the info dialog, refills the views. For the progress dialog, starts the fetch chosen by
     * item kind: a live stream uses StreamInfoTask unless its uri already failed, a bundled asset
     * uses AssetInfoTask on a descriptor, and anything else uses CacheLoadTask by uri. The
     * callbacks receive the result.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case TRACKINFO_DIALOG: {
                updateTrackInfoViews();
                break;
            }

            case PROGRESS_DIALOG: {
                final AudioItem musicItem = pendingItem;

                // A missing item still has to close the progress dialog, so a toast runnable is
                // posted, then the method exits.
                if (musicItem == null) {
                    // Ensure that PROGRESS_DIALOG dialog always removes itself.
                    if (handler != null) {
                        handler.post(new UnableToGetInfoToast(this));
                    }

                    Analytics.trackScreenEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                if (musicItem.type.isLive()) {
                    // If called with a "stream" URI, try to get the station metadata.
                    if (isNewTrackHtml(musicItem.uri)) {
                        pendingItem = musicItem;

                        StreamInfoTask.Callback streamCallback = new LoaderCallback(this, musicItem);

                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{musicItem.uri});
                    } else {
                        // Metadata could not be read from this URI before.
                        showTrackInfo(musicItem, MetadataResult.empty());
                    }

                    break;
                }

                pendingItem = musicItem;

                MetadataCallback callback = new MetadataResultCallback(this, musicItem);

                if (musicItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    currentTask = assetTask;

                    try {
                        String uri = musicItem.uri;
                        String folder = currentPlaylist.folder;

                        // Asset paths are relative to the playlist folder, for example folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3".
                        if ((folder != null) && !"".equals(folder))
                            uri = folder + "/" + musicItem.uri;

                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor. The fetch is then dropped and an error runnable is posted.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();

                        currentTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ErrorTrackInfoTask(this, musicItem));
                        }
                    }
                } else {
                    CacheLoadTask loadTask = new CacheLoadTask(callback);
                    currentTask = loadTask;
                    loadTask.execute(new String[]{musicItem.uri});
                }

                break;
            }
        }
    }

    /**
     * The item id carries the list row and the group id carries the action, as set by
     * onCreateContextMenu. An id of -1 is not a row, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int index = item.getItemId();
        if (index == -1) {
            result = super.onContextItemSelected(item);
        } else {
            int group = item.getGroupId();

            switch (group) {
                // Group 11 downloads a track and plays it when done. A PLAY intent for this row
                // and playlist is wrapped in a PendingIntent, together with a pending LOAD intent
                // so the service can reload the playlist. It is handed to the cache service
                // directly, or by a DOWNLOAD intent when that service is not bound.
                case 11: {
                    if (currentPlaylist == null)
                        break;

                    AudioItem menuItem = currentPlaylist.getItem(index);
                    if (menuItem == null)
                        break;

                    if (!menuItem.isCacheable() || menuItem.type.isLive()) {
                        break;
                    }

                    // A fresh request code keeps this PendingIntent from being matched with and
                    // replacing an earlier one for the same intent.
                    int requestCode = IdGenerator.next();

                    // Build PendingIntent to autoplay this track upon completion of download.
                    Playlist playlist = currentPlaylist;
                    String title = menuItem.title;

                    Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 0);

                    if (playlist != null)
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio76696_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio76696_PlaylistManager.createLoadIntent(this,
                            "Audio76696_playlist.json");
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);

                    if (pendingIntent != null) {
                        // Start download with autoplay enabled.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(menuItem.uri, false, true,
                                    pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", menuItem.uri);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    Analytics.trackEvent("Audio", "Play", "Audio76696");

                    break;
                }

                // Group 12 downloads only, through the bound cache service or a DOWNLOAD intent
                // with autoplay off. Live or uncacheable items are skipped.
                case 12: {
                    if (currentPlaylist == null)
                        break;

                    AudioItem menuItem = currentPlaylist.getItem(index);

                    if ((menuItem == null) || !menuItem.isCacheable() ||
                            menuItem.type.isLive()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.download(menuItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", menuItem.uri);
                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }

                    break;
                }

                // Group 13 cancels a download. It acts only while the cache service is bound.
                case 13: {
                    if ((currentPlaylist == null) || (audioCacheService == null))
                        break;

                    AudioItem menuItem = currentPlaylist.getItem(index);

                    if (menuItem == null)
                        break;

                    audioCacheService.cancelDownload(menuItem.uri);

                    break;
                }

                // Groups 14 and 15 both start playback of the row.
                case 14:
                case 15: {
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio76696");

                    break;
                }

                // Group 16 pauses, and only when the row is the current track of the service's
                // matching playlist. Autoplay is turned off first.
                case 16: {
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            if (currentPlaylist.matches(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(index)) {
                                // Pause playback and update progress.
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }

                    break;
                }

                // Group 17 stops, with the same current-row condition as pause.
                case 17: {
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            if (currentPlaylist.matches(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(index)) {
                                // Stop playback and update progress.
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }

                    break;
                }

                // Group 18 restarts. On the current row it seeks the player to 0 and resets the
                // stored progress; on another row it resets only the stored progress. Both need
                // the player service bound.
                case 18: {
                    boolean needRefresh = false;

                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            if (currentPlaylist.matches(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(index)) {
                                // Seek to beginning and update playback state and progress.
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                    audioCacheService.setItemProgress(
                                            currentPlaylist.getUri(index), 0);

                                needRefresh = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                            currentPlaylist.getUri(index), 0);
                                    needRefresh = true;
                                }
                            }

                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Group 19 deletes the cached file, directly or through a DELETE intent.
                case 19: {
                    if (currentPlaylist == null)
                        break;

                    AudioItem menuItem = currentPlaylist.getItem(index);

                    if (menuItem == null)
                        break;

                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(menuItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", menuItem.uri);

                        startService(cacheIntent);
                    }

                    break;
                }

                case 6: {
                    if (currentPlaylist == null)
                        break;

                    AudioItem menuItem = currentPlaylist.getItem(index);

                    if (menuItem == null)
                        break;

                    // The item must be stored before showDialog, because onPrepareDialog reads
                    // pendingItem to choose and start the fetch.
                    pendingItem = menuItem;
                    showDialog(PROGRESS_DIALOG);
                    break;
                }

                // Groups 1 to 3 check their enable flag. Without write-settings access they first
                // ask for it, and onActivityResult resumes the request.
                case 1: {
                    if (!canSetRingtone)
                        break;

                    if (canWriteSettings()) {
                        requestSetSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }

                    break;
                }

                case 2: {
                    if (!notificationEnabled)
                        break;

                    if (canWriteSettings()) {
                        requestSetSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }

                    break;
                }

                case 3: {
                    if (!alarmEnabled)
                        break;

                    if (canWriteSettings()) {
                        requestSetSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }

                    break;
                }

                case 4: {
                    if (!shareEnabled)
                        break;

                    String shareUri = null;
                    String shareTitle;

                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(index);

                        if (track != null) {
                            shareTitle = buildShareText(track);

                            // A row with no shareable text falls back to the configured station
                            // name.
                            if (shareTitle.length() == 0) {
                                shareTitle = ConfigLoader.getStationName(this, configIndex);
                                shareTitle = getString(R.string.listening_to, shareTitle);
                            }

                            shareUri = shareTitle;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareUri != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUri);
                        startActivity(shareIntent);
                    }

                    break;
                }

                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                // Just show a toast saying that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so the list returns to it after the expanded
                // playlist is shown.
                savePrefs();
                expandPlaylist();
                handled = true;
                Analytics.trackEvent("Audio", "Refresh", "Audio76696");
                Analytics.trackScreenEvent("Audio", "Refresh", null);
                break;
            }

            case R.id.share: {
                String shareUri = "";

                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the item link. Otherwise it uses the current playlist row, and finally the
                // station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        shareUri = title;
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (shareUri.length() > 0)
                            shareUri += " ";

                        shareUri += currentItem.uri;
                    }
                } else if ((currentPlaylist != null)) {
                    if (currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem track = currentPlaylist.getCurrentItem();
                        String shareText = buildShareText(track);
                        shareUri = shareText;
                    }
                }

                if (shareUri.length() == 0) {
                    String title = ConfigLoader.getStationName(this, configIndex);
                    shareUri = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareUri);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistOrder newOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                setPlaylistOrder(newOrder, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.PlaylistOrder newOrder = Playlist.PlaylistOrder.SHUFFLE;
                setPlaylistOrder(newOrder, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if (currentPlaylist == null)
                    break;

                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_single: {
                if (currentPlaylist == null)
                    break;

                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (currentPlaylist == null)
                    break;

                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        // Returns false only when neither this method nor the superclass handled the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are saved on every pause, including before
        // rotation.
        savePrefs();
        retainingInstance = false;
    }

    /**
     * Blinks the current-time text while playback is paused: each tick flips its visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlink() {
        // Also forces the text visible, so a stop during the hidden phase does not leave it blank.
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        switch (view.getId()) {
            // Hands the playlist to the service and plays its current index, or 0 when there is no
            // playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    if (currentPlaylist != null)
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX",
                                currentPlaylist.getCurrentIndex());
                    else
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", 0);

                    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio76696");
                }

                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.prev: {
                // When the service is on this playlist it moves the track. Otherwise only the
                // local cursor moves and the list is redrawn.
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.next: {
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.indicator_shuffle: {
                Playlist.PlaylistOrder newOrder;
                String toast;

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference, not the
                // playlist field.
                if (getOrderPref() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    newOrder = Playlist.PlaylistOrder.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    newOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistOrder(newOrder, toast);

                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode prevMode = getRepeatModePref();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (prevMode) {
                    case OFF: {
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                        String toast = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, toast);
                        break;
                    }

                    case ONE_TRACK: {
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                        String toast = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, toast);
                        break;
                    }

                    case ALL_TRACKS: {
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                        String toast = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, toast);
                        break;
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not reach a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        blinkTimer.stop();

        super.onDestroy();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on return. An EXPANDED status expands again; a SAVED
        // status reloads the file if it is less than a day old.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio76696_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMillis = DateUtils.DAY_IN_MILLIS;
                startLoadService(maxAgeInMillis);
            }
        }
    }

    /**
     * Request codes 1 to 3 come from requestSetSound and map to the three sound types. Other codes
     * go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingIndex = -1;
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
        // Marks that recreation is a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is pending; its absence tells onCreate there was
        // no fetch.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Accounts for device rotation, when the dialog exists.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService, for callbacks.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so repeated starts do not
        // register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps008.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Draws the idle state until the service connects and calls this again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist.
        if (playlistExpandable) {
            // The playlist is saved only when the manager is idle, so a save does not overlap a
            // running expand or save.
            if (!Audio76696_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService, also when the bind has not connected yet or has disconnected.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleViewReset();

        if (seekBar != null)
            seekBar = null;

        stopRefreshAnimation();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Draws the control bar from the service's state. When the service is on this playlist it
     * enables seeking, sets duration and position, starts the progress loop if playing, and shows
     * pause or play. Otherwise it resets everything to "0:00" and the no_track title.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if ((audioService != null) && isServicePlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only if nothing newer is shown: no cached view, no status
                // text, or the no_track placeholder.
                if ((titleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of -1 shows "0:00" for the total.
                int duration = audioService.getDuration();

                if (duration != -1)
                    setTotalTimeText(TimeFormat.format(duration));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // Seek when the seekbar is changed.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isServicePlaying())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Disable seekbar.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            // Set time to "0:00".
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Set track title text.
            setTrackTitle(getString(R.string.no_track));

            // Stop time text blinking.
            stopBlink();

            // Set no track selected.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors service broadcasts in the control bar, ignoring them all while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlaying())
                return;

            if ("com.E.L.I.lab.dev3939.andapps008.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.STATE");

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button and resets the position before playback
                    // starts.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    }

                    // Paused starts the time text blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlink();

                        // Stopped clears a real title but keeps the no_track placeholder.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Erase track title upon completion.
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Text that arrives after the service
                // stopped, while a real title is shown, becomes blank.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Erase track title upon completion.
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Hands the playlist to the service, first copying over the service's current track and
     * playback state. When the service holds a different object with matching content, its index
     * is reused if it still points at the current item, else the item is looked up by object, then
     * by uri. A non-matching service copy ends the method without handing over.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceCopy = audioService.getPlaylist();

            if (serviceCopy != null) {
                Playlist.ensureInitialized();

                if (!serviceCopy.isSameAs(currentPlaylist)) {
                    if (!serviceCopy.matches(playlist))
                        return;

                    // Copy current index if the lists match in content.
                    int serviceIndex = serviceCopy.getCurrentIndex();

                    // For example, a service index of 4 whose row no longer holds the current
                    // item, after a reload reordered it, is found again by search.
                    if ((serviceIndex == -1) ||
                            !AudioItem.isSameTrack(
                                    serviceCopy.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            serviceIndex = playlist.indexOf(serviceItem);

                            if (serviceIndex == -1)
                                serviceIndex = playlist.indexOf(serviceItem.uri);
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(serviceIndex))
                        playlist.setCurrentIndex(serviceIndex);
                }

                playlist.state = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or its playlist matches the old one.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaylistOrder order = getOrderPref();

                Playlist newPlaylist = Audio76696_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    // The loaded file may hold older modes, so the stored preferences are
                    // reapplied.
                    currentPlaylist.repeatMode = repeatMode;

                    currentPlaylist.order = order;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getOrderPref());
                    updateRepeatIndicator(getRepeatModePref());

                    // Saving at once keeps the file in step with the reapplied preferences.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null) && isServicePlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from its sources.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean doResume = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaylistOrder order = getOrderPref();

                Playlist newPlaylist = Audio76696_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;

                    currentPlaylist.order = order;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getOrderPref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (doResume) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for an unknown status name. Only an expansion error needs UI
                    // work.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * On connect, draws the bar and starts blinking if paused. If the service already holds a
     * non-empty matching playlist, that object becomes currentPlaylist so both share one instance;
     * otherwise the service gets ours. Pending autoplay then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // A service paused on this playlist starts the blink at once.
            if ((audioService != null) && isServicePlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist serviceCopy = audioService.getPlaylist();

                if ((serviceCopy != null) && (serviceCopy.size() != 0)) {
                    if (currentPlaylist.matches(serviceCopy)) {
                        // Adopting the service's object means index changes made by either side
                        // are seen by the other.
                        currentPlaylist = serviceCopy;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(serviceCopy);
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit index beats autoPlayFirst, and both are cleared so autoplay runs
                // once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getOrderPref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Moves the cursor, takes the row's item from the adapter and, with a service present, sends
     * PLAY for that index. Without an item or a service nothing plays, though the cursor has
     * already moved.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;

        // Start playback.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleViewReset();

            // An unbound service is bound with the same PLAY intent; onServiceConnected will then
            // redraw the bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }
}
