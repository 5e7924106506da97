/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-app local broadcasts. Progress is kept as a status both in a
 * field and in private SharedPreferences, where the static helpers read it without a service
 * instance. A static current playlist links the steps: LOAD fills it from a saved file, EXPAND
 * rebuilds it from string-array resources and can save it afterwards, and SAVE writes it out. A
 * CANCEL request is caught in onStartCommand, which flags the instance and cancels the active
 * loader or builder; onHandleIntent checks for this after each long step.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76696_PlaylistManager extends IntentService{
	
  /**
   * Static, so it outlives each service instance and is shared with other code through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile
   * like the loader and builder fields.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.Builder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio76696_PlaylistManager()
  {
    super("Audio76696_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    // A max age of 0 turns off the staleness check, which loadPlaylist applies only for positive
    // ages; a LOAD intent with no such extra gets one day instead.
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.action.LOAD", null, context, Audio76696_PlaylistManager.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return playlist;
    try
    {
      long startTime = System.currentTimeMillis();
      this.loader.read(this, fileName);
      // A cancelled or failed read returns null without a new status, so the LOADING status set by
      // onHandleIntent stays.
      if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        return playlist;
      // a saved playlist older than maxAge (when positive) is not used
      long age = startTime - this.loader.timestamp;
      // For example, a start of 10,000 and a saved timestamp of 4,000 give an age of 6,000, which
      // is STALE under a max age of 5,000; a negative age, from a timestamp after the start, is
      // stale too.
      if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = this.loader.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears of the playlist here, before onHandleIntent sends the loaded broadcast.
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException notFound)
    {
      // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND instead
      // of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field changes first; the stored copy uses commit, which writes before returning, so a
    // later getStatus from elsewhere sees the new value.
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager", MODE_PRIVATE);
    if (preferences == null)
      return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null)
      return;
    editor.putString("STATUS", newStatus.name());
    editor.commit();
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The status name tells receivers which step failed; file name and id are added only when
    // known.
    intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager", MODE_PRIVATE);
    // UNKNOWN until some status has been stored.
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return defaultStatus;
  }

  public static String getActionPrefix()
  {
    // Shared start of every action and broadcast string here; extra keys use a shorter prefix.
    return "com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty name skips the write and falls through to ERROR_SAVING
    // and an error broadcast, as does an IOException after its stack trace is printed.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
      	return;
      try
      {
        this.loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        // Returning here keeps the error status below from overwriting SAVED.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, since every outcome path sends through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, a busy loader is not switched to CANCEL on destroy; in other states a read or
    // write in progress is.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
    	  this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the name is checked, so an empty or missing name still passes
      // through LOADING to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Checked after the read because CANCEL can arrive on the main thread meanwhile;
      // CANCELLED_LOADING replaces whatever loadPlaylist set.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The NOT_LOADED broadcast carries the reason as its status: STALE, NOT_FOUND,
      // ERROR_LOADING, or LOADING when the loader reported failure.
      if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      Intent loadedIntent = new Intent();
      loadedIntent.setAction("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_LOADED");
      loadedIntent.addCategory("android.intent.category.DEFAULT");
      // The static playlist is replaced before the broadcast is sent, so receivers can fetch it
      // with getCurrentPlaylist.
      currentPlaylist = playlist;
      loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", fileName);
      loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(loadedIntent);
      return;
    }
    if ("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works only on the static playlist, so a LOAD or setCurrentPlaylist call must come
      // first; without one it reports ERROR_EXPANDING.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each resource id defaults to 0 when its extra is missing.
      int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME");
      // Saving afterwards needs the flag and a file name that is not empty.
      boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // rebuild the playlist from the track arrays in the resources
          this.expander = new Playlist.Builder(playlist.id, playlist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The new builder starts from the old id and name, takes the other metadata across,
            // and gets its tracks only from the four arrays.
            Playlist.Builder builder = this.expander;
            builder.author = playlist.author;
            builder.comment = playlist.comment;
            builder.genre = playlist.genre;
            builder.artwork = playlist.artwork;
            builder.className = playlist.className;
            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A CANCEL may have come in while the arrays were read and the playlist built.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      // Null here when getResources gave nothing to build from.
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // The EXPANDED broadcast goes out before any save, whose result arrives later as its own
        // saved or error broadcast.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(expandedIntent);
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, fileName);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.action.SAVE".equals(action))
    {
      // Uses the static playlist; savePlaylist turns a null one into ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME"));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // cancelling is handled here because onHandleIntent runs the queued work one at a time
    if ((intent != null) && ("com.E.L.I.lab.dev3939.andapps008.Audio76696.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The loader is switched to CANCEL mode and the builder cancelled so a running read or build
      // can stop; stopSelf then asks the service to end.
      this.cancelled = true;
      if (this.loader != null)
    	  this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
      if (this.expander != null)
    	  this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued; onHandleIntent matches none of its branches
    // for it, so it does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }
}
