/*
 * Runs one radio station screen. It shows a playlist of tracks in a RecyclerView, binds to
 * AudioService to play them, and keeps the play, pause and stop buttons, the title and the elapsed
 * time in step with the broadcasts the service sends. The playlist comes straight from resource
 * arrays or, when Playlist.isExpandable says so, from Radio115059_PlaylistManager, which this
 * screen drives with LOAD, EXPAND and SAVE intents and hears back from through
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop unbinds and unregisters them. A context menu on each row leads to track info dialogs
 * filled by background loaders, to setting a track as a sound after permission steps, to sharing,
 * and to download actions on AudioCacheService.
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

// Main stream station activity for station 115059
public class Radio115059 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Shared by every instance of the screen. isParentReachable asks it, with the "material" key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * The analytics label for this screen. The title below comes from the same string resource
     * that onCreate puts in the toolbar.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio115059_activity_title);
    }

    /**
     * Class names of the screens that count as parents of this one, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fixed answers to the base activity: no custom window color handling, and this is not a
     * detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    // ------------------------------------------------------------------------

    // How frequently to update the current position time label
    final private int POSITION_UPDATE_INTERVAL = 1000; // millisecs
    // Components for the Track Info View
    int trackInfoScrollY;
    /**
     * These are the field texts of the track info dialog. showTrackInfo fills them,
     * updateTrackInfoViews copies them into the dialog, and onSaveInstanceState and onCreate carry
     * them across a restart under the TrackInfo* keys.
     */
    String titleText;
    String albumText;
    String artistText;
    String yearText;
    String shoutcastText;
    String descriptionText;
    /**
     * This is the item whose info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog(3). It is cleared when the fetch finishes, is cancelled or fails to open its
     * asset. A non-null value saved across a restart makes onCreate treat track info as being
     * restored.
     */
    AudioItem gettingTrackInfo;
    /**
     * Cancelled with interruption by the progress dialog's cancel listener and by onDestroy.
     */
    MetadataTask trackInfoLoader; // gets metadata on background thread

    /**
     * True when the list is built by the playlist manager rather than straight from resources. It
     * decides whether onStop saves the list and whether onRestart reloads or expands it. It is
     * saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    // -------------------------------------------------------------------------
    // Instance members

    private Playlist playlist;
    /**
     * This is the cached title view. playTrack and onStop set it to null, and refreshPlaybackUi
     * rewrites the title from the service only while it is null, so nulling it forces a fresh
     * title. setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Passed to ConfigLoader.getStationName when sharing with nothing to describe. No code in this
     * class assigns it after the initializer.
     */
    int selectedIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    // Set while the configuration is retained across a restart
    private boolean retainingConfig;
    /**
     * The toolbar color last reported to onToolbarSwatchReady, which also paints it behind the
     * music controls.
     */
    private int toolbarColor;
    /**
     * The text last put in the title by setTrackTitle. It is saved as StatusText. It is compared
     * with the no_track string to decide whether a stop or a new now-playing text should blank the
     * title.
     */
    private String statusText;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Set in onServiceConnected and cleared on disconnection or in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Marks a bindService call that is in flight, so onStart and playTrack don't bind twice.
     * onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * Each receiver is non-null while registered. onStart creates and registers it when the field
     * is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Looked up in onCreate after the controls stub is inflated. updatePlayPauseButtons looks them
     * up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These flags gate the context menu entries for groups 1 to 4 and the matching branches in
     * onContextItemSelected. As initialized, only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. Otherwise it
     * removes the item.
     */
    private boolean shareMenuShown = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop. While it
     * is null, position updates change only the time text.
     */
    private SeekBar seekBar;

    /**
     * Bound to the looper of the thread that constructs the activity. Runnables that showTrackInfo
     * and onPrepareDialog post through it run there, even when loader callbacks call in.
     */
    final private Handler handler = new Handler();
    private TrackInfoTask cacheRecords;
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with intents. Cache status syncing and download cancelling skip
     * their work.
     */
    private AudioCacheService audioCacheService;
    private View trackInfoLayout;
    // Handles connection to and disconnection from the audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. If that reference has been cleared,
            // audioService stays null and the checks below skip the playlist hand-off and
            // auto-play.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Bring up-to-date on the service
            refreshPlaybackUi();
            // A service already paused on this playlist makes the time blink at once, as the
            // Paused broadcast would.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a list that matches this one, the service's copy
            // replaces the local one, so both point to the same object. A service with no list or
            // an empty list is given the local list instead. A non-empty list that doesn't match
            // is left in the service. Each setPlaylist in this class is followed by playerType =
            // 3.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has this playlist, so use its copy
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist in the service yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index from the intent wins over the plain auto-play of
                // track 0. Both are cleared here so refreshList can't start them a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // Use only once
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false; // Use only once
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Obtains AudioCacheService the same way as the audio connection and points it at its data and
     * cache files. On disconnect the cached records go too.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Radio115059_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRecords = null;
        }
    };
    // Makes the time blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time view between visible and invisible. Until
            // setCurrentTimeText has looked up that view, the ticks do nothing. The states that
            // end blinking stop the timer and set the view visible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flip visibility for next call
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask; // syncs the cache status of the list items
    /**
     * The current tint for the controls and the text color derived from it. applyToolbarTheme
     * overwrites both.
     */
    private int toolbarSwatch = 0xDfffffff;
    private int toolbarTextColor = 0xDfffffff;
    private boolean blinkVisible = false; // used by BlinkTimer runnable
    /**
     * The track index from the AutoPlayTrack intent extra, or -1 when there is none. It is used
     * once, by onServiceConnected or refreshList, whichever first has both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    private int rotationValue = -1; // display rotation at creation
    private TextView timeCurrentView;
    /**
     * Runs once per POSITION_UPDATE_INTERVAL for as long as the service reports playing. Each run
     * shows the position and posts itself again, so the chain ends on the first run after playback
     * stops. A position of -1 shows 0:00. refreshPlaybackUi starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The repost goes through the seek bar when there is one and through the time
                    // view otherwise, so the delay runs on that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL);
                    }
                    return;
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL);
                }
            }
        }
    };
    /**
     * True while the track info dialog is on screen. showTrackInfo sets it, and the dialog's OK
     * button or a cancel clears it. It is saved across restarts. updateTrackInfoViews does nothing
     * while it is false.
     */
    boolean showingTrackInfo;
    // Human-readable string used for sharing details of what the user is listening to
    private String describeTrack(AudioItem item) {
        // Examples: title Song, album Live and year 1999 give Song (Live, 1999), and title Song
        // with only an artist Band gives Song (Band). With no title, the url alone is used. The
        // url is appended after a space when the item shows it. A non-empty result is wrapped in
        // the listening_to string.
        String descr = "";
        if (item != null) {
            // At the very least, we have a title
            String title = item.title;
            if (title != null && title.length() > 0) {
                descr = title;

                // Might also have album, artist and/or year
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    descr += " (";
                    if (haveAlbum) {
                        descr += album;
                        if (haveArtist) {
                            descr += ", " + artist;
                        }
                        if (haveYear) {
                            descr += ", " + year;
                        }
                    } else if (haveArtist) {
                        descr += artist;
                        if (haveYear) {
                            descr += ", " + year;
                        }
                    } else if (haveYear) {
                        descr += year;
                    }
                    descr += ")";
                }

                // Append the url if the item shows it
                if (item.hasLink()) {
                    if (descr.length() > 0) {
                        descr += " ";
                    }
                    descr += item.uri;
                }
            } else {
                // We don't have a title, so go with the URL
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    descr = item.uri;
                }
            }
        }

        // The empty string comes back unwrapped, so callers can test length() and fall back to the
        // station name.
        return descr.length() > 0 ? getString(R.string.listening_to, descr) : descr;
    }
    // Holds on to info about permission request or result to:
    // - Handle request to allow user to grant permission
    // - Handle user response to request (normally from onRequestPermissionsResult)
    private int pendingRequestCode = -1;
    /**
     * Hold request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist index it
     * applies to, or -1 for both when nothing is pending. They carry a request through the
     * rationale dialog, the system permission prompt and the write-settings screen, which all
     * answer asynchronously.
     */
    private int pendingRequestArg = -1;

    // Sets the sound right away if storage permission is granted. Otherwise requests it,
    // and onRequestPermissionsResult() continues once the user has decided.
    private void runWithStoragePermission(int requestCode, int arg) {
        // Set up for proceeding one way or the other
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        // See if we already have permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Don't have storage permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining why we need the permission so user can decide whether
                // to grant it or not. Result is returned in onRequestPermissionsResult().
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // User declined. Clear pending state.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                            }
                            // The prompt reuses pendingRequestCode, so onRequestPermissionsResult
                            // gets the same 1, 2 or 3 back and can pick the sound type.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK to proceed. Request permission.
                                ActivityCompat.requestPermissions(Radio115059.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                            }
                            default: {
                                // Dismissed. Clear pending state.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                            }
                        }
                    }
                };
                // Back or a touch outside the dialog reaches this listener rather than the click
                // listener, so every way of leaving the dialog without OK clears the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissed. Clear pending state.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                // Returns right after showing the dialog. The pending fields stay set until the
                // user answers.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogListener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // The pending fields stay set here. onRequestPermissionsResult reads pendingRequestArg
            // and then clears both fields.
            return;
        }
        // We do have storage permission, proceed now.
        switch (requestCode) {
            // Request code 3 maps to sound type 4, the alarm type that setAsSound and
            // soundTypeName expect. Codes 1 and 2 pass through unchanged.
            case 1: // ringtone
                setAsSound(pendingRequestArg, 1);
                break;
            case 2: // notification sound
                setAsSound(pendingRequestArg, 2);
                break;
            case 3: // alarm sound
                setAsSound(pendingRequestArg, 4);
                break;
            default:
                break;
        }
        // The pending request has been handled, so clear it out
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Asks Radio115059_PlaylistManager to load the saved playlist file. PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that comes back. maxAge is in
     * milliseconds: onCreate passes 0 while track info is shown or restored and one day otherwise,
     * and onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.action.LOAD",
                null, this, Radio115059_PlaylistManager.class);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Radio115059_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True for a non-null string that differs from lastBadInfoHtml. While lastBadInfoHtml is null,
     * every non-null uri counts as new.
     */
    private boolean isNewInfoHtml(String info) {
        return info != null && !info.equals(lastBadInfoHtml);
    }

    // True if the cached file with the given name exists on the device
    private boolean cachedFileExists(String fileName) {
        // The name is resolved to a path by the cache service. Without a bound service, or with a
        // null or empty name, the answer is false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the current track position when possible
    private void syncPlaylist(Playlist newList) {
        // Nothing happens without a service or a new list. A service with no list at all skips the
        // positioning and is simply given the new one.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.ensureInitialized();
                // Callers assign playlist = newList before calling, so this asks whether the
                // service already holds that very list. If it does, only the state is copied.
                // Otherwise, a service list that doesn't match the new one is left in place and
                // the method returns without handing anything over.
                if (!oldList.isSameAs(playlist)) {
                    if (!oldList.matches(newList)) {
                        return;
                    }
                    // Try to get the position from the current track
                    int oldPos = oldList.getCurrentIndex();
                    // For example, the service list's index is 2 but the service now plays item Y,
                    // which sits at index 5 of the new list. indexOf finds 5, and the new list is
                    // moved to 5. If Y isn't found by item or by its uri, oldPos stays -1 and the
                    // new list keeps its own index.
                    if (oldPos == -1 ||
                            !AudioItem.isSameTrack(oldList.getItem(oldPos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Is this track still in the list?
                            oldPos = newList.indexOf(item);
                            if (oldPos == -1) {
                                // Nope, try getting the position by url
                                oldPos = newList.indexOf(item.uri);
                            }
                        } else {
                            oldPos = -1;
                        }
                    }
                    if (newList.isValidIndex(oldPos)) {
                        newList.setCurrentIndex(oldPos);
                    }
                }
                // The new list takes the service's playback state, which savePlaybackState later
                // stores as playerState.
                newList.state = audioService.getState();
            }

            // Make sure the service is using the new list
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    // Used for Toast messages to the user. Doesn't check prefs.
    private void showToast(String text) {
        // Null or empty text shows nothing. The single Toast is created on first use.
        if (text != null && text.length() > 0) {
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
     * A swatch of -1 means the text color of the theme named by the toolbar_theme attribute is
     * used. If that attribute is unset, the previous swatch, initially the field's starting value,
     * is kept. Any other value is used as given.
     */
    private void applyToolbarTheme(int toolbarSwatch) {
        // The automatic swatch or the swatch already passed to us
        if (toolbarSwatch == -1) {
            // Get the toolbar theme
            int iToolbarTheme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (iToolbarTheme != 0) {
                // Use the toolbar theme's text color
                toolbarSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemeFromRes(this, iToolbarTheme));
                this.toolbarSwatch = toolbarSwatch;
            }
        } else {
            // Swatch passed to us - use it
            this.toolbarSwatch = toolbarSwatch;
        }

        // Derive the text color from the toolbar theme and the swatch
        this.toolbarTextColor = this.toolbarSwatch;
        // toolbarTextColor starts as the swatch. When a toolbar theme exists, it is replaced by
        // that theme's color, with the swatch as the fallback.
        int iToolbarTheme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if (iToolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getThemeColorOr(ThemeUtils.getThemeFromRes(this, iToolbarTheme),
                    this.toolbarSwatch);
        }

        // SRC_IN keeps each icon's shape and replaces its color with the swatch. Play, pause and
        // stop get the same tint.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }

        // Make the track title and current track time match the swatch color
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarSwatch);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarSwatch);
        }

        // Color the stop button
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }
    }

    // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setAsSound(int playlistIndex, int ringtoneType) {
        // Checks run in this order, and each failure shows its own long toast: external storage
        // mounted, a playlist, a valid index holding an item, a non-live item, and phone service
        // when the type is ringtone. Only then is SetRingtoneService started with the item, the
        // playlist folder and the type. Its RINGTONE_SET or ERROR broadcast reaches
        // SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Radio115059.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        // Can't set a ringtone on a device without phone service
                        Toast.makeText(Radio115059.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio115059.this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio115059.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio115059.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio115059.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Returns the display name for a sound type
    private String soundTypeName(int ringtoneType) {
        // Only types 1, 2 and 4 have names. Any other type throws IllegalArgumentException, so
        // callers pass the mapped type 4, not the request code 3.
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Looks the time view up on first use and caches it in timeCurrentView, the same field the
     * blinker and progressUpdater use.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Starts the audio service playing the given track of the playlist
    private void playTrack(int position) {
        // The playlist's index moves even when the adapter has no item there or the service isn't
        // bound. The service is started only when both exist. TRACK_INDEX tells the service which
        // track to play.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi fetch the
            // now-playing text again.
            trackTitleView = null;
            // When the service isn't bound yet, binding with the play intent connects it.
            // onServiceConnected then calls refreshPlaybackUi itself, so that call is skipped
            // here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play starts the service on the playlist's current index, or 0 without a playlist.
            // Unlike playTrack, it also names the player type in the intent.
            if (id == R.id.play) {
                // Start the audio service playing the current track
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, Radio115059.this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Report the play action to analytics
                    Analytics.trackEvent("Radio", "Play", "Radio115059");
                }
            } else if (id == R.id.pause) {
                // Tell the audio service to pause
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, Radio115059.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Tell the audio service to stop
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, Radio115059.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, previous and next go to the service.
                // Otherwise they only move the local list's index and redraw the rows, so the next
                // play starts from there.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(), null, Radio115059.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Refresh playlist state display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio115059.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, Radio115059.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        // Refresh playlist state display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio115059.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle state
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    // Any order other than SEQUENTIAL counts as shuffle on, so one tap from it
                    // always returns to SEQUENTIAL.
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through states
                Playlist.RepeatMode state = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch (state) {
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
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position starts nothing and isn't reported to analytics.
        if (position < 0) {
            return;
        }
        // Start the audio service playing the clicked track
        playTrack(position);

        // Report the play action to analytics
        Analytics.trackEvent("Radio", "Play", "Radio115059");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each menu item's id is the row position and its group id is the action, which
        // onContextItemSelected decodes: 6 is track info, 1 ringtone, 2 notification, 3 alarm and
        // 4 share. The ringtone entry also needs phone service. An invalid position adds no header
        // or items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Put track name in title of context menu
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override // Track info dialog handling
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, and dialog 3 is the spinner shown while that info is fetched.
        // Other ids go to the base class.
        switch (id) {
            case 2: { // track info
                // The inflated view is kept in trackInfoLayout. updateTrackInfoViews fills it, and
                // onSaveInstanceState reads the scroll position from it.
                trackInfoLayout = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoLayout)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: { // getting track info progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch with interruption and removes the
                // dialog. The next showDialog(3) then builds a new one, and onPrepareDialog starts
                // a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every showing of dialog 3 starts a fetch for gettingTrackInfo, which is set before
        // showDialog(3) is called. Each loader gets a callback object built from this activity and
        // the item.
        if (id == 3) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // For a live item, stream info is fetched only when its uri differs from
                // lastBadInfoHtml. Otherwise the dialog goes straight to showTrackInfo with
                // MetadataResult.empty(), which shows only the item's own fields.
                if (item.type.isLive()) {
                    if (isNewInfoHtml(item.uri)) {
                        // Live stream has changed.  Get the info and show it
                        gettingTrackInfo = item;
                        StreamInfoTask sitask = new StreamInfoTask(new Radio115059_LoaderCallback(this, item));
                        trackInfoLoader = sitask;
                        sitask.execute(new String[]{item.uri});
                        return;
                    }
                    // No need to get the info if we already have it
                    showTrackInfo(item, MetadataResult.empty());
                    return;
                }
                // Not live
                gettingTrackInfo = item;
                MetadataCallback metadataCallback = new Radio115059_MetadataResultCallback(this, item);
                // Assets are opened under the playlist's folder when it has one. For example,
                // folder audio and uri a.mp3 open audio/a.mp3, and a null or empty folder opens
                // a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask mdtask = new AssetInfoTask(metadataCallback);
                    trackInfoLoader = mdtask;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        mdtask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        // Failed to open the file, show what the item already has
                        e.printStackTrace();
                        // When the asset can't be opened, the fetch state is cleared and an error
                        // task is posted to the handler, so it runs after onPrepareDialog has
                        // returned.
                        trackInfoLoader = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Radio115059_ErrorTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Get the data from a remote file
                CacheLoadTask cltask = new CacheLoadTask(metadataCallback);
                trackInfoLoader = cltask;
                cltask.execute(new String[]{item.uri});
                return;
            }
            // With no item, a toast task is posted and analytics records the missing item.
            if (handler != null) {
                handler.post(new Radio115059_UnableToGetInfoToast(this));
            }
            Analytics.trackScreenEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        } else if (id == 2) {
            // Dialog 2 is refilled from the saved fields each time it is shown, including after a
            // restart.
            updateTrackInfoViews();
        }
    }

    // Pushes the track info fields into the views of the track info dialog (dialog 2)
    void updateTrackInfoViews() {
        // Set all the fields in the track info dialog box
        if (showingTrackInfo && trackInfoLayout != null) {
            // Title always exists and can't be blank
            TextView titleField = (TextView) trackInfoLayout.findViewById(R.id.title_text);
            if (titleField != null) {
                if (titleText != null && titleText.length() > 0) {
                    titleField.setText(titleText);
                } else {
                    titleField.setText(getString(R.string.track_has_no_title));
                }
            }

            // Can be missing
            View artistHeadingField = trackInfoLayout.findViewById(R.id.artist_heading);
            View artistLineField = trackInfoLayout.findViewById(R.id.artist_line);
            TextView artistTextField = (TextView) trackInfoLayout.findViewById(R.id.artist_text);
            // Each optional field has a heading, a divider line and a text view. All three are
            // shown when the text is non-empty and set to GONE otherwise, so an empty field takes
            // no space. Views missing from the layout are skipped.
            if (artistText != null && artistText.length() > 0) {
                if (artistHeadingField != null) {
                    artistHeadingField.setVisibility(View.VISIBLE);
                }
                if (artistLineField != null) {
                    artistLineField.setVisibility(View.VISIBLE);
                }
                if (artistTextField != null) {
                    artistTextField.setText(artistText);
                    artistTextField.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingField != null) {
                    artistHeadingField.setVisibility(View.GONE);
                }
                if (artistLineField != null) {
                    artistLineField.setVisibility(View.GONE);
                }
                if (artistTextField != null) {
                    artistTextField.setVisibility(View.GONE);
                }
            }

            // Can be missing
            View albumHeadingField = trackInfoLayout.findViewById(R.id.album_heading);
            View albumLineField = trackInfoLayout.findViewById(R.id.album_line);
            TextView albumTextField = (TextView) trackInfoLayout.findViewById(R.id.album_text);
            if (albumText != null && albumText.length() > 0) {
                if (albumHeadingField != null) {
                    albumHeadingField.setVisibility(View.VISIBLE);
                }
                if (albumLineField != null) {
                    albumLineField.setVisibility(View.VISIBLE);
                }
                if (albumTextField != null) {
                    albumTextField.setText(albumText);
                    albumTextField.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingField != null) {
                    albumHeadingField.setVisibility(View.GONE);
                }
                if (albumLineField != null) {
                    albumLineField.setVisibility(View.GONE);
                }
                if (albumTextField != null) {
                    albumTextField.setVisibility(View.GONE);
                }
            }

            // Can be missing
            View yearHeadingField = trackInfoLayout.findViewById(R.id.year_heading);
            View yearLineField = trackInfoLayout.findViewById(R.id.year_line);
            TextView yearTextField = (TextView) trackInfoLayout.findViewById(R.id.year_text);
            if (yearText != null && yearText.length() > 0) {
                if (yearHeadingField != null) {
                    yearHeadingField.setVisibility(View.VISIBLE);
                }
                if (yearLineField != null) {
                    yearLineField.setVisibility(View.VISIBLE);
                }
                if (yearTextField != null) {
                    yearTextField.setText(yearText);
                    yearTextField.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingField != null) {
                    yearHeadingField.setVisibility(View.GONE);
                }
                if (yearLineField != null) {
                    yearLineField.setVisibility(View.GONE);
                }
                if (yearTextField != null) {
                    yearTextField.setVisibility(View.GONE);
                }
            }

            // Can be missing
            View shoutcastHeadingField = trackInfoLayout.findViewById(R.id.shoutcast_heading);
            View shoutcastLineField = trackInfoLayout.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextField = (TextView) trackInfoLayout.findViewById(R.id.shoutcast_text);
            if (shoutcastText != null && shoutcastText.length() > 0) {
                if (shoutcastHeadingField != null) {
                    shoutcastHeadingField.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineField != null) {
                    shoutcastLineField.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextField != null) {
                    shoutcastTextField.setText(shoutcastText);
                    shoutcastTextField.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingField != null) {
                    shoutcastHeadingField.setVisibility(View.GONE);
                }
                if (shoutcastLineField != null) {
                    shoutcastLineField.setVisibility(View.GONE);
                }
                if (shoutcastTextField != null) {
                    shoutcastTextField.setVisibility(View.GONE);
                }
            }

            // Can be missing
            View descriptionHeadingField = trackInfoLayout.findViewById(R.id.description_heading);
            View descriptionLineField = trackInfoLayout.findViewById(R.id.description_line);
            TextView descriptionTextField = (TextView) trackInfoLayout.findViewById(R.id.description_text);
            if (descriptionText != null && descriptionText.length() > 0) {
                if (descriptionHeadingField != null) {
                    descriptionHeadingField.setVisibility(View.VISIBLE);
                }
                if (descriptionLineField != null) {
                    descriptionLineField.setVisibility(View.VISIBLE);
                }
                if (descriptionTextField != null) {
                    descriptionTextField.setText(descriptionText);
                    descriptionTextField.setVisibility(View.VISIBLE);
                    // Restore the scroll Y position, if any.
                    final ScrollView scrollView = (ScrollView)
                            trackInfoLayout.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the new text has been laid out, when
                    // the scroll view knows its content height.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingField != null) {
                    descriptionHeadingField.setVisibility(View.GONE);
                }
                if (descriptionLineField != null) {
                    descriptionLineField.setVisibility(View.GONE);
                }
                if (descriptionTextField != null) {
                    descriptionTextField.setVisibility(View.GONE);
                }
            }
        }
    }

    // Forgets the finished fetch and empties the track info fields
    void clearTrackInfo() {
        trackInfoLoader = null;
        gettingTrackInfo = null;
        titleText = albumText = artistText = yearText = shoutcastText = descriptionText = null;
    }

    // Starts the track info panel scrolled to the top
    void updateTrackInfoPanel() {
        trackInfoScrollY = 0;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio115059_activity_title);

        // The controls stub is replaced by radio_controls. NO_ID lets the inflated root keep its
        // own id. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Something didn't work.  Remove their spot.
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so views added by the stub can be
        // found.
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

        // Create the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get previous state
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, key for key. restoringTrackInfo becomes true
        // when the dialog was showing or a fetch was in flight, which later makes the playlist
        // load with a max age of 0.
        if (savedInstanceState != null) {
            // Is the Track Info dialog being shown?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            // Look for items indicating track info retrieval is in progress
            lastBadInfoHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            // Get the Track Info fields.
            titleText = savedInstanceState.getString("TrackInfoTitle");
            albumText = savedInstanceState.getString("TrackInfoAlbum");
            artistText = savedInstanceState.getString("TrackInfoArtist");
            yearText = savedInstanceState.getString("TrackInfoYear");
            shoutcastText = savedInstanceState.getString("TrackInfoShoutcast");
            descriptionText = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status line
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title is put back from the saved text before any service is bound.
                setTrackTitle(statusText);
            }

            // Is the progress wheel being shown?
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Get state of automatic playlist refresh
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get whether the playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // See if we've been given any parameters via intent
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Check for auto-play track index
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is wanted only on a fresh launch that didn't come from a
        // notification. A recreation or a notification tap leaves the player alone.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the playlist manager is idle, this screen picks the source itself. When the manager
        // is busy loading or expanding, its broadcast delivers the list, and only the refresh
        // state is set up here.
        if (!Radio115059_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio115059_track_types,
                    R.array.Radio115059_track_files);
            if (playlistExpandable) {
                // Dynamic playlist
                needRefresh = true;
                // Max age is 0 while track info is being shown or restored. Otherwise it is one day,
                // the same value onRestart uses.
                if (showingTrackInfo || restoringTrackInfo) {
                    // If the track info is going to be shown, allow it to start quickly
                    loadPlaylist(0);
                } else {
                    // Refresh the playlist if it's more than a day old.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                // Static playlist from resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The static list is built from the same four resource arrays that expandPlaylist
                // hands the manager, with order and repeat mode taken from preferences.
                builder.id = "Radio115059/radio_playlist_200038_57219_115059";
                Playlist.Builder resourceBuilder = builder.withResources(
                        this,
                        R.array.Radio115059_track_files,
                        R.array.Radio115059_track_titles,
                        R.array.Radio115059_track_descriptions,
                        R.array.Radio115059_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                // refreshList then attaches the adapter and may start auto-play if the service is
                // already bound.
                playlist = resourceBuilder.build();

                // Display the static playlist
                refreshList();
            }
        } else {
            // PLAYLIST MANAGER

            // Initialize expandability the first time only
            if (savedInstanceState == null) {
                // On a recreation, playlistExpandable and needRefresh were restored from the
                // bundle, so they are computed only on a fresh start.
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio115059_track_types,
                        R.array.Radio115059_track_files);
            }

            // A running expansion gets its progress indicator now, or the flag that shows it once
            // the menu is built.
            if (Radio115059_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Set the audio stream to the correct one for playing music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationValue = display.getRotation();
        }

        // -1 makes applyToolbarTheme read the swatch from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarTheme(-1); // use default swatch color
    }

    /**
     * Without a recycler view, nothing happens, auto-play included. The adapter is created on the
     * first call with this activity as its click and context menu listener, and reused afterwards
     * with the new playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Create a new adapter tied to the current playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio115059));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last scroll position
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        // The scroll target is the row index that savePlaybackState stored under listIndex, or 0
        // if none was stored.
        if (state != null) {
            int firstVisible = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Start a requested track now that the adapter is connected
        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or paused on a different
            // list. A playing service, or one paused on this list, is left alone, and the request
            // is still used up.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // Use the one time only
            } else {
                // Without a specific track, track 0 starts under the same conditions, and only
                // while auto-play is pending.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            // Reached only with both a playlist and a service. Without them, both requests stay
            // pending for onServiceConnected.
            autoPlayPending = false;
        }
    }

    // Returns the shared preferences controlling the player
    private SharedPreferences getPlayerPreferences() {
        // Order and repeat mode live in a preferences file named after AudioActivity, not after
        // this class.
        return getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps008.AudioActivity", Context.MODE_PRIVATE);
    }

    // Returns the configured playlist order
    private Playlist.PlaylistOrder getPlaylistMode() {
        // Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. The stored text must be the name of a
        // PlaylistOrder constant for valueOf to accept it.
        Playlist.PlaylistOrder state = Playlist.PlaylistOrder.valueOf(getPlayerPreferences()
                .getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        if (state == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            state = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return state;
    }

    // Returns the configured repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE, defaulting to OFF. The stored text must name a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getPlayerPreferences()
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The order is set on the local list and, separately, on the service's list, since they can be
     * different objects. commit writes synchronously, so a getPlaylistMode right after sees the
     * new value. The menu paths pass null text to skip the toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder state, String statusText) {
        // Set mode on the loaded playlist and the service's playlist
        if (playlist != null) {
            playlist.order = state;
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.order = state;
        }

        // Save mode to preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", state.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field. A toast
     * appears only for non-empty text, so the options menu paths, which pass null, stay quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode state, String statusText) {
        // Update the service, if it's running, and this playlist
        if (audioService != null) {
            audioService.setRepeatMode(state);
        }
        if (playlist != null) {
            playlist.repeatMode = state;
        }

        // Save mode to preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", state.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument.
     * Back or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows when useServiceState is true and the
     * service holds this playlist, and play shows otherwise. The buttons are looked up on first
     * use.
     */
    private void updatePlayPauseButtons(boolean useServiceState) {
        // Show pause while the service is playing this playlist, otherwise play
        boolean isPlaying = useServiceState && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a list that matches this screen's playlist, whether playing,
     * paused or stopped. The receivers and buttons use it to ignore playback of other lists.
     */
    private boolean isPlaybackActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From API 23, writing system settings needs its own grant, which Settings.System.canWrite
     * reports. Older versions allow it without one.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request the same way runWithStoragePermission does, then asks with a dialog. On
     * OK, the system write-settings screen opens for this package with request code 50, and
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        // Set up for proceeding one way or the other
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        // Show a dialog explaining why we need the permission so user can decide whether
        // to grant it or not. Result is returned in onActivityResult().
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // User declined. Clear pending state.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK to proceed. Open the system settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps008"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        // Dismissed. Clear pending state.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Dismissed. Clear pending state.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogListener, cancelListener);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareMenuShown, the share item is pinned to the toolbar with a share icon. Without
        // it, the item is removed.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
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

        // refreshMenuItem is kept for the progress animation. If a refresh asked for progress
        // before the menu existed, progressWanted starts the animation now.
        if (needRefresh) {
            // Got the menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we're supposed to show the progress wheel, show it now.
            if (progressWanted) {
                updateRefreshAction();
            }
        } else {
            // No refresh action
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause clears this flag again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go on to the base class, including the two shuffle items after they
        // have set the mode.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Not available in this screen.
                Toast.makeText(Radio115059.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The list position and playback state are saved before the manager rebuilds the list.
            case R.id.refresh: {
                // Start the progress wheel and expand the playlist again
                savePlaybackState();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio115059");
                Analytics.trackScreenEvent("Radio", "Refresh", null);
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
            case R.id.share: {
                // Share what the user is listening to
                String label = "";
                // The label is chosen in this order: the service's now-playing text, unless it is
                // the no_track text, plus the current item's link; then a description of the local
                // list's current item; then the station name. For example, now playing Song with a
                // linked item gives the listening_to text for Song, a space, then the item's uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        // Append the link to the track
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = describeTrack(playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    // Not playing anything. Share the station name.
                    label = getString(R.string.listening_to,
                            ConfigLoader.getStationName(this, selectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop playback.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, Radio115059.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is encoded in the item id, the action in the group id.
        int position = item.getItemId();
        // A position of -1 isn't a row, so such items go to the base class.
        if (position != -1) {
            int type = item.getGroupId();
            // Group 6 opens the spinner, and onPrepareDialog(3) then fetches info for the item
            // stored in gettingTrackInfo.
            if (type == 6) {
                // Show details about the selected track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
            } else {
                switch (type) {
                    // Sound requests need write-settings access first and storage permission
                    // second. When write access is missing, the request waits in the pending
                    // fields until onActivityResult.
                    case 1: {
                        // User chose set ringtone for the selected item
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                runWithStoragePermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        // User chose set notification sound for the selected item
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                runWithStoragePermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        // User chose set alarm sound for the selected item
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                runWithStoragePermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                            return true;
                        }
                        break;
                    }
                    // The share text comes from describeTrack. It falls back to the station name
                    // when the item has neither a title nor a uri.
                    case 4: {
                        // User chose to share the selected track.
                        if (shareAllowed) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String label = describeTrack(audioItem);
                                    if (label.length() == 0) {
                                        label = getString(R.string.listening_to,
                                                ConfigLoader.getStationName(this, selectedIndex));
                                    }

                                    // Create the intent to share the title
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, label);
                                } else {
                                    Toast.makeText(Radio115059.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // No playlist
                                Toast.makeText(Radio115059.this,
                                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            // Send sharing intent if created
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Group 11 downloads a cacheable, non-live track and plays it when ready. The
                    // play intent carries the track index, the player type, the playlist id, the
                    // manager's action prefix, the title, and a pending intent that starts a load
                    // of the playlist file. Each PendingIntent gets a fresh IdGenerator request
                    // code, so separate downloads don't overwrite each other's pending intent.
                    case 11: // Download to device and play when ready
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                int requestCode = IdGenerator.next();
                                Playlist plist = playlist;
                                String trackTitle = audioItem.title;

                                // Create an intent to start the audio service
                                Intent playIntent = new Intent(
                                        "com.E.L.I.lab.dev3939.andapps008.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);
                                if (plist != null) {
                                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_ID", plist.id);
                                }
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio115059_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TITLE", trackTitle);
                                }

                                // Set the playlist-load intent
                                Intent loadIntent = Radio115059_PlaylistManager.createLoadIntent(
                                        this, "Radio115059_playlist.json");
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // Intent given to the cache service for playing the track when it is available
                                PendingIntent playingIntent = PendingIntent.getService(
                                        this, requestCode, playIntent, 0);
                                // The download goes through the bound cache service when there is
                                // one. Otherwise a DOWNLOAD intent carries AUTOPLAY and the
                                // pending play intent.
                                if (playingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, playingIntent);
                                    } else {
                                        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", true);
                                        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT", playingIntent);
                                        startService(intent);
                                    }

                                    // Report the play action to analytics
                                    Analytics.trackEvent("Radio", "Play", "Radio115059");
                                } else {
                                    Toast.makeText(Radio115059.this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Group 12 downloads without playing, by the same two routes, with AUTOPLAY
                    // false.
                    case 12: // Just download the file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service. Without one, this choice does
                    // nothing.
                    case 13: {
                        // User cancelled a pending or current download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        // Start playing the selected track
                        playTrack(position);

                        // Report the play action to analytics
                        Analytics.trackEvent("Radio", "Play", "Radio115059");
                        break;
                    }
                    // Pause and stop act only on the row the service is currently on, and only in
                    // this same list. Other rows are ignored.
                    case 16: {
                        // Pause the selected track
                        if (audioService != null &&
                                playlist != null &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, Radio115059.this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    case 17: {
                        // Stop the selected track
                        if (audioService != null &&
                                playlist != null &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, Radio115059.this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    // Group 18 rewinds. The playing row is sought to 0 and its saved progress is
                    // reset. Any other row only has its saved progress reset, which needs the
                    // cache service. Rows are redrawn only when something changed.
                    case 18: {
                        // Reset the position of the selected track
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                // Refresh playlist state display
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        // User chose to delete the downloaded file of the selected item
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Deletion goes through the bound cache service, or through a
                                // DELETE intent when it isn't bound.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
            // Every recognized group ends here as consumed, even when its feature flag is off or
            // it did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the blinker stopped, so neither keeps running against the
        // destroyed screen.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Saves the list position and playback state
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when no row is fully visible, for refreshList
        // to scroll back to. It also stores the playlist's state name and current index.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state
        savePlaybackState();

        // onRetainCustomNonConfigurationInstance sets this flag, and each pause resets it.
        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from runWithStoragePermission and map to sound types 1, 2 and
        // 4 as there. The sound is set only when the first result is a grant, using
        // pendingRequestArg as the row. Other codes go to the base class. The pending fields are
        // cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request has been handled, so clear it out
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen that requestWriteSettingsPermission opens. The
        // grant is read back with canWriteSettings rather than from resultCode, and storage
        // permission is asked next with the saved request.
        if (requestCode == 50) { // WRITE_SETTINGS
            // Check if we got permission
            if (canWriteSettings()) {
                // Continue the original request
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    // A -1 in either field means nothing is pending. Position 0 is a valid row.
                    runWithStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // User denied permission.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a manager-built list is picked up again. An EXPANDED status expands anew, SAVED
        // reloads the file if it is older than a day, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus state = Radio115059_PlaylistManager.readStatus(this);

            // Continue the playlist work that had been done before
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate. The scroll position is written only
        // when the dialog is up and its scroll view exists, and onCreate falls back to 0
        // otherwise.
        super.onSaveInstanceState(outState);

        // If still retrieving track info, save it for restart
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // Save this so isNewInfoHtml still works if this is restored
        outState.putString("LastBad7Html", lastBadInfoHtml);

        // If showing the Track Info dialog, save its fields in case of a restart
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoLayout != null) {
            // Save the scroll Y position, if we can find it.
            View scrollView = trackInfoLayout.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", titleText);
        outState.putString("TrackInfoAlbum", albumText);
        outState.putString("TrackInfoArtist", artistText);
        outState.putString("TrackInfoYear", yearText);
        outState.putString("TrackInfoShoutcast", shoutcastText);
        outState.putString("TrackInfoDescription", descriptionText);

        // Save whether to show the progress wheel on restart.
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);

        // Save whether the refresh action is needed
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Save whether the playlist is statically or dynamically loaded
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status line
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read from the podcast preferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true; // prevent multiple binding attempts
            // The START intent binds the service, and BIND_AUTO_CREATE creates it if needed.
            // onServiceConnected finishes the setup.
            Intent intent = new Intent(
                    "com.E.L.I.lab.dev3939.andapps008.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register interest in messages from the service
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null, so a second
            // onStart before onStop doesn't register it twice.
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps008.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register interest in messages from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register interest in messages from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Make sure the player looks right at the outset
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expanded playlist if the manager has no saved state
        if (playlistExpandable && !Radio115059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A cancelled CacheSyncTask stops its loop at the next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Detach the player service
        if (serviceBound || serviceBinding) {
            // Unbinds whenever a bind was at least requested, then resets both flags so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister interest in messages from service
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister interest in messages from SetRingtoneService
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister interest in messages from PlaylistManager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next title or position update look them up again.
        // The refresh animation stops, and its pending request is cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    // Fills the track info fields from the item and stream info, then shows the dialog
    void showTrackInfo(final AudioItem item, final MetadataResult info) {
        // Marks the fetch finished at once, then posts the UI work, so it runs on the handler's
        // looper even when a loader callback calls in.
        trackInfoLoader = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Always hide the progress dialog
                    removeDialog(3);

                    String shoutcast;
                    // MetadataResult.empty() is compared by reference as the no-data marker. Example:
                    // item title Radio with stream description Jazz gives Radio, a blank line,
                    // then Jazz.
                    if (info != null && info != MetadataResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // titleText is the item title, followed by a blank line and the stream
                        // description when that description is non-empty.
                        titleText = (info.getDescription().length() > 0)
                                ? (item.title + newline + newline + info.getDescription())
                                : (item.title);
                        // The stream block has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        titleText = item.title;
                        shoutcast = "";
                    }
                    shoutcastText = shoutcast;
                    // Artist, album and year are emptied, so updateTrackInfoViews hides those rows
                    // for every item shown through here.
                    artistText = "";
                    albumText = "";
                    yearText = "";
                    descriptionText = item.description;

                    // Start the description at the top
                    trackInfoScrollY = 0;

                    // Remember that the track info is shown in case it needs to be recreated
                    showingTrackInfo = true;

                    showDialog(2);

                    Analytics.trackScreenEvent("Radio", "Show Track Info",
                            (isNewInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * Saved as LastBad7Html and restored in onCreate.
     */
    volatile String lastBadInfoHtml; // previous url of known failure (avoids re-fetch)
    /**
     * True for a manager-built list. It decides whether the options menu keeps the refresh item,
     * and it is saved as NeedRefreshAction.
     */
    private boolean needRefresh;

    /**
     * Collapses the refresh action view if the menu exists, and clears progressWanted so a later
     * onCreateOptionsMenu doesn't restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Make sure we don't bring up the animation unexpectedly
        progressWanted = false;
    }

    /**
     * Does nothing unless the service holds this playlist, so a service playing another list
     * leaves the controls untouched.
     */
    private void refreshPlaybackUi() {
        // Bring the title, time and buttons up to date when this playlist is playing
        if (audioService != null && isPlaybackActive()) {
            // With a track, the time is shown, and while playing, progressUpdater is scheduled.
            // Without a track, the time reads 0:00.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                setCurrentTimeText((seekPosition != -1) ?
                        TimeFormat.format(seekPosition) : "0:00");

                // Keep the time display current while playing
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Update the buttons according to the player state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view can't be found, so onSaveInstanceState still saves
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleColor) {
        // -1 means no swatch color, so the controls background is left as it is. The title color
        // still goes to applyToolbarTheme, where -1 means reading the color from the theme.
        if (toolbarSwatch != -1) {
            // Save the toolbar for later theming
            toolbarColor = toolbarSwatch;

            // Apply toolbar color to controls view
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        // Apply toolbar theme
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True from onCreate on a fresh launch that didn't come from a notification. It stays true
     * until onServiceConnected or refreshList plays track 0 or uses up an explicit track.
     */
    private boolean autoPlayPending;
    /**
     * Receives SetRingtoneService's success and error broadcasts and accepts both without acting
     * on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    // Handles receiving reports from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only handle reports about this activity's playlist
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps008.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.STATE");

                // The STATE extra must name an AudioService.PlaybackState constant for valueOf to
                // accept it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, makes the time steady
                    // and zeroes the position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seek bar to its initial state
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position, shows play and stops the blinking. It blanks
                    // the title unless the title already reads no_track.
                    case Stopped: {
                        // Reset the seek bar to its initial state
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the text so the track name doesn't remain on the player
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes from the service, which also schedules progressUpdater,
                    // and shows pause with a steady time.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and blinks the time until another state stops the blinker.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Blink the time while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Refresh the playlist display since the playing track indicators change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowTitle = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A new text arriving while
                // the service is stopped blanks the title instead. If the title currently reads
                // no_track, the new text replaces it.
                if (nowTitle != null && nowTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowTitle = "";
                    }
                } else {
                    nowTitle = getString(R.string.no_track);
                }
                setTrackTitle(nowTitle);
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Handles receiving reports from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is decided against the old local playlist, before that list is replaced.
                // The service is given the new list afterwards only if it had no list or was
                // holding one matching the old list.
                boolean syncPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Get the desired repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A loaded list takes the repeat and order modes set on this screen, whatever it
                // held when saved.
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist loadedList = Radio115059_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;

                    // If we have a current track, locate it in the new list first.
                    syncPlaylist(playlist);

                    // Update the list of tracks to the new list for display
                    refreshList();

                    // The loaded list is written straight back to the playlist file through
                    // savePlaylist.
                    savePlaylist();

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No playlist was saved. Launch expansion.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // An expanded list goes through the same steps as a loaded one, except that it
                // isn't saved here and the playback controls aren't refreshed. The refresh
                // animation then stops.
                boolean syncPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist loadedList = Radio115059_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;

                    // If we have a current track, locate it in the new list first.
                    syncPlaylist(playlist);

                    refreshList();

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once saved
            } else if ("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes anything here, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // We couldn't expand the playlist.  Stop the progress animation.
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Set when a refresh wants the progress animation before refreshMenuItem exists, and
     * onCreateOptionsMenu starts it then. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressWanted;
    // Handles receiving reports from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * The body is empty, so any broadcast delivered here changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The toolbar refresh item. onCreateOptionsMenu sets it when needRefresh is true and to null
     * otherwise.
     */
    private MenuItem refreshMenuItem;

    // Shows the refresh progress, or remembers to show it once the menu item exists
    private void updateRefreshAction() {
        // If the item exists, its action view is expanded now and nothing stays pending. Otherwise
        // progressWanted records the request for onCreateOptionsMenu.
        boolean useProgress;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            useProgress = false;
        } else {
            useProgress = true;
        }
        progressWanted = useProgress;
    }

    /**
     * Hands the manager a list built with only this screen's id, order, repeat mode and class
     * name. It then sends the four resource array ids and the file name that loadPlaylist and
     * savePlaylist also use, with SAVE_AFTER_EXPANDING set. PlaylistManagerReceiver stops the
     * progress indicator on PLAYLIST_EXPANDED or on an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Send intent to expand the list.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio115059_PlaylistManager.class);

        // Set parameters specific to the underlying playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio115059/radio_playlist_200038_57219_115059";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Radio115059_PlaylistManager.setCurrentPlaylist(builder.build());

        // Provide the resource arrays to build the playlist
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio115059_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio115059_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio115059_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio115059_track_types);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Radio115059_playlist.json");

        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the progress indicator
        updateRefreshAction();
    }

    /**
     * The current playlist is handed to the manager through setCurrentPlaylist before the SAVE
     * intent starts it, in the same order expandPlaylist uses. The file name matches the one that
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        // Ask the playlist manager to save the playlist to the named file.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.action.SAVE",
                null, this, Radio115059_PlaylistManager.class);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Radio115059_playlist.json");

        Radio115059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Set in onCreate. CacheSyncTask also reads it to redraw the rows.
     */
    protected RecyclerView recyclerView;

    /**
     * Restores and saves the scroll position of the list.
     */
    protected LinearLayoutManager layoutManager;

    // Brings the cache status of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * doInBackground and onPostExecute read the playlist, both services and the recycler view
         * through this field, so it must be assigned before execute.
         */
        Radio115059 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns true when any cache record changed, which makes onPostExecute redraw the rows.
         * Each downloaded item is reconciled. A pinned item is unpinned if caching isn't allowed
         * or its file is gone. An unpinned DOWNLOADED item is pinned if its file exists, or reset
         * to NONE if it doesn't.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist list = activity.playlist;
            boolean needUpdate = false;

            if (list != null && activity.audioCacheService != null) {
                boolean cacheAllowed = ConnectionPolicy.allowsCache();
                boolean autoQueue = ConnectionPolicy.allowsDownload();

                // With a service, the loop also starts queued downloads when the connection policy
                // allows it. It marks PLAYING or STREAMING records as STOPPED unless they belong
                // to the service's current track in this list. It sets the current track's record
                // to STREAMING, PLAYING or PAUSED from the player, and a current track that is
                // neither playing nor paused is left unchanged.
                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, each item is compared with
                    // AudioItem.empty() instead of a service item.
                    AudioItem trackCurrent = isPlaylistCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fullURL = item.uri;
                            boolean isTrackCurrent = item.isSameTrack(trackCurrent);
                            if (activity.audioCacheService.isDownloaded(fullURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fullURL);
                                if (cacheItem.keep) {
                                    // Unpin the item if its file is gone
                                    if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fullURL, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Cached file exists.  Mark it as pinned.
                                        activity.audioCacheService.setItemFlag(fullURL, true);
                                    } else {
                                        // Remove from the cache
                                        activity.audioCacheService.setItemStatus(fullURL,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (autoQueue && status == CacheItem.CacheState.QUEUED) {
                                    // Download queued items automatically
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistCurrent || !isTrackCurrent)) {
                                    // The cache says it is playing but the player isn't playing this track
                                    activity.audioCacheService.setItemStatus(fullURL,
                                            CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // Mirror the player's state on the current track
                            if (isPlaylistCurrent && isTrackCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    newStatus = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fullURL, newStatus);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // No audio service means nothing is playing.
                    int count = activity.playlist.size();
                    // Without a service, only the pinning rules run. Items that need no change
                    // skip needUpdate through continue.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fullURL = item.uri;
                            if (activity.audioCacheService.isDownloaded(fullURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fullURL);
                                if (cacheItem.keep) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Unpin the item since its file is gone
                                    activity.audioCacheService.setItemFlag(fullURL, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Cached file exists.  Mark it as pinned.
                                        activity.audioCacheService.setItemFlag(fullURL, true);
                                    } else {
                                        // Remove from the cache
                                        activity.audioCacheService.setItemStatus(fullURL,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Boolean rebuild) {
            // The rows are redrawn only when the task wasn't cancelled, something changed, and the
            // recycler view exists.
            if (!isCancelled() && rebuild && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
