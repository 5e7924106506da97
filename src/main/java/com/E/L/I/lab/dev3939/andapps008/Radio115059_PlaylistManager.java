/*
 * Loads, expands and saves playlists in the background, reporting progress as a status kept in
 * private SharedPreferences and results as local broadcasts. Callers send intents whose actions
 * (LOAD, EXPAND, SAVE, CANCEL) share one prefix; onHandleIntent runs them one at a time on the
 * worker thread, while onStartCommand acts on CANCEL at once on the main thread by flagging the
 * running loader or builder. A static current playlist is replaced after a successful load or
 * expand, and EXPAND and SAVE work on whatever playlist is current, so a load or
 * setCurrentPlaylist must come first. Other components read the stored status through readStatus
 * and its helpers.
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

public class Radio115059_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus also copies it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held in fields, not just locals, so CANCEL in onStartCommand and onDestroy can reach the job
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder builder;
	
	/**
	 * Only ever set to true here, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	
	public Radio115059_PlaylistManager() {
		super("Radio115059_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps008.Radio115059.PlaylistManager.";
	}
	
	/**
	 * Sends a max age of 0, which turns off the staleness check in loadPlaylist (it only applies
	 * when the max age is above 0), so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Radio115059_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		// The preference file name is the action prefix without its trailing dot; readStatus must
		// build the same name to see these values.
		SharedPreferences preferences = getSharedPreferences(
				getActionPrefix().substring( 0, getActionPrefix().length() - 1 ),
				Context.MODE_PRIVATE);
		if( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null ) {
				editor.putString("STATUS", newStatus.name() );
				// commit writes synchronously, so a readStatus call right after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet; the stored string is an enum constant name
	 * because setStatus writes newStatus.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				getActionPrefix().substring( 0, getActionPrefix().length() - 1 ),
				Context.MODE_PRIVATE);
		
		if( preferences != null && preferences.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts here and in isSavingOrExpanding, so both checks report busy during an
	 * expand.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while saving so an in-progress write is not cut short; reads and
		// writes in other states are switched to CANCEL.
		if( status != PlaylistStatus.SAVING
				&& loader != null && ( loader.isReading() || loader.isWriting() ) )
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
		if( builder != null && ( builder.isRunning() || builder.isPending() ) )
			builder.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			final String action = intent.getAction();
			
			if( (getActionPrefix() + "action.CANCEL").equals(action) ) {
				cancelled = true;
				
				if( loader != null )
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCEL;
				if( builder != null )
					builder.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			
			if( (getActionPrefix() + "action.EXPAND").equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist.Builder builder;
				
				// Copied once so the expand works on one playlist even if the static field is
				// replaced meanwhile.
				final Playlist basePlaylist = currentPlaylist;
				if( basePlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = basePlaylist.id;
				
				// Each resource id defaults to 0 and must name a string-array resource, since
				// getStringArray is called on all four.
				final int filesResId = intent.getIntExtra(
						"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				final String filename = intent.getStringExtra(
						"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false );

				Playlist playlist = null;
				
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if( basePlaylist != null ) {
					final Resources res = getResources();
					if( res != null ) {
						// Also stored in the field so a CANCEL arriving during addTracks or build
						// can call cancel on it.
						builder = this.builder = new Playlist.Builder(basePlaylist.id,
								basePlaylist.folder);
						
						if( builder != null ) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							builder.author = basePlaylist.author;
							builder.comment = basePlaylist.comment;
							builder.genre = basePlaylist.genre;
							builder.artwork = basePlaylist.artwork;
							builder.className = basePlaylist.className;
							
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked after build, so a cancelled build reports
				// CANCELLED_EXPANDING even if it returned a playlist.
				if( this.builder != null && this.builder.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if( playlist == null ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if( playlist != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after AudioService has been given the expanded
							// playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving happens after the EXPANDED broadcast, so listeners see the status
						// move on to SAVING and then SAVED or ERROR_SAVING.
						if( save )
							savePlaylist(playlist, filename);
					}
				}
			} else if( (getActionPrefix() + "action.LOAD").equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
						"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME");
				// With no extra the limit is one day; createLoadIntent passes 0, which disables
				// the check.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				
				if( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Any cancellation overrides the result, even when loadPlaylist returned a
					// playlist.
					if( cancelled || ( loader != null && loader.isCancelled() )
							|| ( builder != null && builder.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if( playlist != null ) {
							if( playlist != null ) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME",
										filename);
								broadcastIntent.putExtra(
										"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is whatever loadPlaylist left: NOT_FOUND, STALE or
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing, letting receivers tell the causes apart.
							broadcastIntent.putExtra(
									"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra(
									"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME",
									filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if( (getActionPrefix() + "action.SAVE").equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus status = null;
		Playlist playlist = null;
		
		// Stored in the field first so CANCEL can reach the read, then copied to a local for the
		// rest of the method.
		loader = new Playlist.PlaylistLoader();
		
		final Playlist.PlaylistLoader loader = this.loader;
		if( loader != null ) {
			try {
				// Taken before reading so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				
				loader.read(this, filename);
				
				if( loader.isCancelled() || loader.hasFailed() )
					return null;
				
				// Example: now 100,000,000 and timestamp 90,000,000 give an age of 10,000,000 ms,
				// under a one-day limit of 86,400,000, so it is accepted; a timestamp later than
				// now gives a negative age and counts as stale.
				long age = now - loader.timestamp;
				if( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent replaces currentPlaylist and
				// broadcasts.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// Exceptions only record a status here; it is applied once below, and null is
				// returned so onHandleIntent sends PLAYLIST_NOT_LOADED.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			if( status != null )
				setStatus(status);			
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with a writer, so onDestroy and CANCEL see the save job
			// instead of any earlier read.
			final Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader(playlist);
			
			if( loader != null ) {
				try {
					loader.write(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME",
							filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status first; filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS",
				status.name());
		if( filename != null )
			broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME",
				filename);
		if( playlistId != null )
			broadcastIntent.putExtra(
					"com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets other components supply the playlist that EXPAND builds on and SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
