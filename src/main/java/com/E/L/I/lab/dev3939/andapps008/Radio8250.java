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

public class Radio8250 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the audio service is doing. The result is a Boolean that is true when any record
	 * changed, and only then is the list redrawn. owner must be assigned before execute, because
	 * doInBackground reads it straight away.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected final Boolean doInBackground(Void... args)
		{
			boolean ret = false;

			// Do we have a playlist and a cache service
			if (owner.playlist != null && owner.cacheService != null)
			{
				// Yes - check if user allows caching and downloading
				boolean canCache = ConnectionPolicy.allowsCache();
				boolean canDownload = ConnectionPolicy.allowsDownload();

				// Is audio service running
				if (owner.audioService != null)
				{
					// Yes - check if it's playing our playlist
					boolean playlistMatch = owner.playlist.matches(owner.audioService.getPlaylist());

					// Grab the current playing item, if any
					AudioItem currentItem = (playlistMatch ? owner.audioService.getCurrentItem() : AudioItem.empty());

					// Go through entire playlist
					for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++)
					{
						// Get the playlist item
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;

						// Get the file name
						String fileName = item.uri;

						// Check if it's the current item
						boolean itemIsCurrent = item.isSameTrack(currentItem);

						// Check if it's cached
						if (owner.cacheService.isDownloaded(fileName))
						{
							// Yes - compare the cached item and the playlist item
							boolean updateTable = false;
							// isDownloaded returning true is taken to mean a cache record exists;
							// the record is dereferenced without a null check.
							CacheItem cacheItem = owner.cacheService.getCacheItem(fileName);

							// Check if item is flagged as downloaded
							if (cacheItem.keep)
							{
								// Yes - check if the file still exists
								boolean removeFlag = true;
								// The file is checked only when caching is allowed. With caching
								// off, removeFlag stays true, so every downloaded flag in the
								// playlist is cleared on each sync.
								if (canCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
									File f = new File(filePath);
									if (f.exists()) removeFlag = false;
								}

								// No - remove the flag
								if (removeFlag)
								{
									owner.cacheService.setItemFlag(fileName, false);
									updateTable = true;
								}
							}
							// Is the item marked as downloaded
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Yes - check if file exists
								boolean flagIt = false;
								if (canCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
									File f = new File(filePath);
									if (f.exists()) flagIt = true;
								}

								// Yes - set the flag
								if (flagIt) owner.cacheService.setItemFlag(fileName, true);
								// No - change the state to None
								else owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);

								// Both outcomes above change the record, so the list is always
								// redrawn.
								updateTable = true;
							}

							// Check if item is queued for download, and user allows it
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are handed to the download queue again on every sync,
							// but only when downloading is allowed and the item is a downloadable
							// non-stream.
							if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Yes - is this item itself downloadable
								if (item.isCacheable() && !item.type.isLive())
								{
									// Yes - add it to the download queue
									owner.cacheService.download(item.uri);
								}
							}
							// Item is marked as playing or streaming, but it's not
							// the current item or not our playlist, correct it
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) &&
								(!playlistMatch || !itemIsCurrent))
							{
								owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
								updateTable = true;
							}

							// Set the return value appropriately
							if (updateTable) ret = true;
						}

						// If the item is the current item, set its cache state
						// based on the state of the audioService
						if (playlistMatch && itemIsCurrent)
						{
							// Check if the audio service is playing
							if (owner.audioService.isPlaying())
							{
								// Yes, is it streaming
								if (owner.audioService.isStreaming())
								{
									// Yes, mark it as streaming
									owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
									ret = true;
								}
								else
								{
									// Mark it as playing
									owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
									ret = true;
								}
							}
							// Check if the audio service is paused
							else if (owner.audioService.isPaused())
							{
								// Yes, mark it as paused
								owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
								ret = true;
							}
						}
					}
				}
				// Audio service not running
				else
				{
					// Go through entire playlist
					for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++)
					{
						// Get the playlist item
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;

						// Get the file name
						String fileName = item.uri;

						// Check if it's cached
						if (owner.cacheService.isDownloaded(fileName))
						{
							// Yes - compare the cached item and the playlist item
							boolean updateTable = false;
							CacheItem cacheItem = owner.cacheService.getCacheItem(fileName);

							// Check if item is flagged as downloaded
							if (cacheItem.keep)
							{
								// Yes - check if the file still exists
								boolean removeFlag = true;
								if (canCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
									File f = new File(filePath);
									if (f.exists()) removeFlag = false;
								}

								// No - remove the flag
								if (removeFlag)
								{
									owner.cacheService.setItemFlag(fileName, false);
									updateTable = true;
								}
							}
							// Is the item marked as downloaded
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Yes - check if file exists
								boolean flagIt = false;
								if (canCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String filePath = owner.cacheService.getFilePath(cacheItem.fileName);
									File f = new File(filePath);
									if (f.exists()) flagIt = true;
								}

								// Yes - set the flag
								if (flagIt) owner.cacheService.setItemFlag(fileName, true);
								// No - change the state to None
								else owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);

								// Both outcomes above change the record, so the list is always
								// redrawn.
								updateTable = true;
							}

							// Set the return value appropriately
							if (updateTable) ret = true;
						}
					}
				}
			}
			return ret;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// The Boolean is not null-checked. doInBackground always returns one, so a changed
			// return path must keep that true.
			if (!isCancelled() && changed && owner.playlistView != null)
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		Radio8250 owner;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another player's events never touch this screen.
			if (isPlayingCurrentPlaylist())	// Message is for our playlist
			{
				if ("com.E.L.I.lab.dev3939.andapps008.broadcast.STATE_CHANGED".equals(action))
				{
					// Get the state
					String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.STATE");
					// valueOf throws on a null or unknown name, so the service must always send a
					// PlaybackState constant name as the state extra.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					// Handle it
					switch (state)
					{
					case Stopped:

						// Reset the seek bar and clear time
						resetSeekBar();
						updatePlayPauseButtons(false);

						// Stop blinking
						stopBlinking();

						// Clear the track title
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Preparing:

						// Set track title to current track
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						// Stop blinking
						stopBlinking();

						// Reset the seek bar and clear time
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:

						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:

						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					// Update the list so any item flags change
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps008.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormat.format(position));
					}
				}
				else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else
					{
						// While the player is stopped, a new non-empty text blanks the title
						// instead of showing it, unless the screen already shows "no track".
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
					setTrackTitle(text);
				}
				else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.E.L.I.lab.dev3939.andapps008.broadcast.ERROR".equals(action))
				{
					// Get the error message
					String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.extra.ERROR_MESSAGE");
					// A null error message leaves the current title as it is.
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Update the player activity
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Compute this before replacing playlist below. It compares the service's playlist
				// with the list shown until now, so moving it after the assignment would compare
				// against the newly loaded list.
				boolean appliedPlayback = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));

				// Every loaded or expanded playlist takes the repeat and order modes set on this
				// screen. Any repeat or order stored in the file is overwritten.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

				Playlist p = Radio8250_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;

					applyPlaylistToService(Radio8250.this, playlist);
					updatePlaylistView();
					// Only the loaded branch saves. In the expanded branch the manager saves by
					// itself, because refreshPlaylist passes SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (appliedPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// But if it's paused, blinking time text
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding the playlist from the resource arrays.
				refreshPlaylist();
			}
			else if ("com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Must be computed before playlist is replaced, for the same reason as in the
				// loaded branch.
				boolean appliedPlayback = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

				Playlist p = Radio8250_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;

					applyPlaylistToService(Radio8250.this, playlist);
					updatePlaylistView();

					if (appliedPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					stopRefreshAnimation();
				}
				else
				{
					stopRefreshAnimation();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the specific error
				String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws on an unknown status, so the manager must always send a
					// PlaylistStatus constant name.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:

						// The playlist could not be expanded, stop the refresh indicator
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private LocalBroadcastManager localBroadcast;
	private String statusText;

	/**
	 * Only the three RingtoneManager types are accepted, and any other value throws. The name is
	 * used in error toasts.
	 */
	private String getSoundTypeName(int soundType)
	{
		final int stringId;
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException(
				"Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * Builds the share text. Example: title "Song", album "Live" and year "1999" give "Song (Live,
	 * 1999)". Title "Song" with only artist "Band" gives "Song (Band)". An item without a title
	 * uses its URI. A non-empty result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackInfo = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean haveAlbum = (album != null && album.length() > 0);
			boolean haveArtist = (artist != null && artist.length() > 0);
			boolean haveYear = (year != null && year.length() > 0);

			// If we have at least album, artist, or year
			if (haveAlbum || haveArtist || haveYear)
			{
				// Build it
				trackInfo = title + " (";
				if (haveAlbum)
				{
					trackInfo += album;
					if (haveArtist) trackInfo += ", " + artist;
					if (haveYear) trackInfo += ", " + year;
				}
				else
				{
					if (haveArtist)
					{
						trackInfo += artist;
						if (haveYear) trackInfo += ", " + year;
					}
					else if (haveYear) trackInfo += year;
				}
				trackInfo += ")";
			}
			else trackInfo = title;

			// Add the track URI if it's to be shared
			if (item.hasLink())
			{
				if (trackInfo.length() > 0)
					trackInfo += " ";
				trackInfo += item.uri;
			}
		}
		else if (item != null && item.uri != null
			&& item.uri.length() > 0)
			trackInfo = item.uri;
		return (trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo);
	}

	/**
	 * A null URI counts as not new, so no metadata fetch is started for it.
	 */
	private boolean isNewHtml(String uri)
	{
		// Return true if there is a URI and it isn't the
		// known bad HTML file
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Called from a metadata listener when a task finishes. pendingItem and activeTask are cleared
	 * first so the progress dialog's cancel handler no longer acts on a finished task. The dialog
	 * work is posted to the main-thread handler.
	 */
	void showTrackInfo(AudioItem item, MetadataResult result)
	{
		pendingItem = null;
		activeTask = null;
		if (handler != null)
		{
			final AudioItem info = item;
			final MetadataResult metadata = result;

			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					// Check if we have metadata
					String shoutcast = "";
					// Status 0 is shown as offline and any other value as online. The lines are
					// joined with the platform line separator.
					if (metadata != null && metadata != MetadataResult.empty())
					{
						String br = System.getProperty("line.separator");
						String desc = metadata.getDescription();

						// Check if we have a description from the server
						if (desc.length() > 0)
						{
							trackInfoTitle = info.title + br + br + desc;
						}
						else
						{
							trackInfoTitle = info.title;
						}

						int currentListeners = metadata.currentListeners;
						int uniqueListeners = metadata.uniqueListeners;
						int peakListeners = metadata.peakListeners;
						int maxListeners = metadata.maxListeners;
						int bitRate = metadata.bitrate;
						shoutcast = getString(metadata.online != 0 ? // 0 = offline
							R.string.metadata_status_online :
							R.string.metadata_status_offline) +
							br + getString(
							R.string.metadata_current_listeners,
							currentListeners, uniqueListeners) +
							br + getString(
							R.string.metadata_peak_listeners,
							peakListeners) + br + getString(
							R.string.metadata_max_listeners,
							maxListeners) + br + getString(
							R.string.metadata_bitrate, bitRate);
					}
					else
					{
						trackInfoTitle = info.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = info.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// Log it with the bad HTML flag
					String label = (isNewHtml(info.uri) ?
						"Valid 7.html" : "Invalid 7.html");
					Analytics.trackScreenEvent("Radio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * Resets the track info fields and forgets the finished fetch, as showTrackInfo does.
	 */
	void clearTrackInfo()
	{
		pendingItem = null;
		activeTask = null;
		trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = null;
		trackInfoShoutcast = trackInfoDescription = null;
	}

	/**
	 * Fresh track info opens the dialog scrolled to the top.
	 */
	void updateTrackInfoPanel()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Sets the order on both the local and the service playlist, since they can be separate
	 * objects. The mode is persisted in the state preferences and a non-empty description is
	 * toasted.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder order, String description)
	{
		if (playlist != null) playlist.order = order;

		Playlist servicePlaylist = (audioService != null ?
			audioService.getPlaylist() : null);
		if (servicePlaylist != null) servicePlaylist.order = order;

		// Preserve the mode
		SharedPreferences prefs = getStatePrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		// Show it
		if (description != null && description.length() > 0)
			showToast(description);
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist, then persists it and toasts a
	 * non-empty description.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		// Preserve the mode
		SharedPreferences prefs = getStatePrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show it
		if (description != null && description.length() > 0)
			showToast(description);
	}

	/**
	 * Sets a sound after making sure write access to external storage is granted. Request codes 1,
	 * 2 and 3 mean ringtone, notification and alarm, the same numbers as the context menu groups.
	 * requestValue is the playlist index. Both values stay in the pending fields until the flow
	 * ends, and are then reset to -1.
	 */
	private void handleStoragePermission(final int requestCode, final int requestValue)
	{
		// Set the values so we know what is pending
		pendingRequestCode = requestCode;
		pendingRequestValue = requestValue;

		// Check permission first
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Do we need to give the user a rationale first?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Yes, explain why we need write access to external storage
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case Dialog.BUTTON_POSITIVE:

								// User tapped OK, request the permission
								ActivityCompat.requestPermissions(Radio8250.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;

							// Cancel and any unexpected button both drop the pending request.
							case Dialog.BUTTON_NEGATIVE:
							default:

								// User tapped Cancel, don't do anything
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// User canceled, don't do anything
							pendingRequestCode = -1;
							pendingRequestValue = -1;
						}
					});
			}
			else
			{
				// Request the permission right now
				ActivityCompat.requestPermissions(Radio8250.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Permission already granted, use it
			switch (requestCode)
			{
			case 1:

				setAsSound(requestValue, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:

				setAsSound(requestValue, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:

				setAsSound(requestValue, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Reset the pending values
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Explains, then opens the system write-settings screen for this package. The result arrives
	 * in onActivityResult with request code 50, where the stored pending values resume the flow.
	 */
	private void requestWriteSettings(int requestCode, int requestValue)
	{
		// Set the values so we know what is pending
		pendingRequestCode = requestCode;
		pendingRequestValue = requestValue;

		// Explain why we need to write settings
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case Dialog.BUTTON_POSITIVE:
					{
						// User tapped OK, open the system settings screen
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps008"));
						startActivityForResult(intent, 50);
						break;
					}

					case Dialog.BUTTON_NEGATIVE:
					default:

						// User tapped Cancel, don't do anything
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// User canceled, don't do anything
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
			});
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
	 * by back or outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * index is a playlist index. The checks run in order: mounted storage, playlist, valid index,
	 * non-stream item, then telephony for ringtones only. The first failure shows a toast and
	 * stops.
	 */
	private void setAsSound(int index, int soundType)
	{
		// Need external storage
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// Must have a playlist
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Get the selected item
		AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Streams can't be used as sounds
		if (item.type.isLive())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// Ringtones need telephony
		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Tell the service to set the sound
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * One Toast is reused, so quick repeated messages replace the text instead of queuing up. Null
	 * or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * maxAge is in milliseconds and is passed to the manager as the maximum age of the saved file.
	 * 0 forces a reload; callers otherwise pass one day.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
			"com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.action.LOAD", null, this,
			Radio8250_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Radio8250_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.action.SAVE", null, this,
			Radio8250_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Radio8250_playlist.json");
		// The intent carries only the file name, so the playlist itself is handed over through the
		// manager's static field before the service starts.
		Radio8250_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. Only an empty
	 * builder with folder, order and owner is handed over. The manager adds the tracks and saves
	 * afterwards. PLAYLIST_EXPANDED or an ERROR broadcast stops the animation.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent(
			"com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio8250_PlaylistManager.class);

		// Hand the static playlist to the manager
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Radio8250/radio_playlist_200038_57219_8250";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// Must be set before startService, since the manager reads this static playlist when it
		// handles EXPAND.
		Radio8250_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio8250_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio8250_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio8250_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio8250_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.FILENAME", "Radio8250_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps008.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The current index is moved even when playback can't start. Playback needs both the adapter
	 * row and a bound service.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		// Only play if the adapter has the item
		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Tell the service to play the track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes refreshPlaybackUi set the title again from the
			// service's now-playing text.
			trackTitleView = null;

			// Bind if not bound yet
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Static helper that hands newPlaylist to radio's service while keeping the service's current
	 * track. If the service's list has other items and doesn't match newPlaylist, the service is
	 * left untouched.
	 */
	private static void applyPlaylistToService(Radio8250 radio, Playlist newPlaylist)
	{
		if (radio.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.isSameAs(radio.playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Find the current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the service's
					// current item. Otherwise the item is searched in the new list, first by item
					// and then by URI. If it isn't found, index is -1 and the new list's index is
					// left unchanged.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), radio.audioService.getCurrentItem()))
					{
						AudioItem item = radio.audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOf(item.uri);
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied so the new list shows playing or paused the same
				// way the service's old list did.
				newPlaylist.state = radio.audioService.getState();
			}
			radio.audioService.setPlaylist(newPlaylist);
			radio.audioService.playerType = 3;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Do nothing
		if (position < 0) return;

		// Play the selected track
		playTrack(position);

		// Send the event to Analytics
		Analytics.trackEvent("Radio", "Play", "Radio8250");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Dunno why we got called
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play)
		{
			// Start the player
			if (audioService != null)
			{
				// Set the playlist on the service
				audioService.setPlaylist(playlist);

				// Set the player type
				audioService.playerType = 3;

				// Get the intent to start the service
				Intent startIntent = new Intent(
					audioService.getPlayAction(), null,
					Radio8250.this, audioService.getClass());

				// Set the track index and player type and send intent to the service
				int currentIndex = (playlist != null ?
					playlist.getCurrentIndex() : 0);
				startIntent.putExtra(
					"com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX",
					currentIndex);
				startIntent.putExtra(
					"com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE",
					3);
				startService(startIntent);

				// Send the event to Analytics
				Analytics.trackEvent("Radio", "Play", "Radio8250");
			}
		}
		else if (id == R.id.pause)
		{
			// Pause the player
			if (audioService != null)
			{
				// Create the intent
				Intent pauseIntent = new Intent(
					audioService.getPauseAction(), null,
					Radio8250.this, audioService.getClass());

				// Send the intent, i.e. tell it to pause
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			// Stop the player
			if (audioService != null)
			{
				// Create the intent
				Intent stopIntent = new Intent(
					audioService.getStopAction(), null,
					Radio8250.this, audioService.getClass());

				// Send the intent, i.e. tell it to stop
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Check if service is playing our playlist
			if (isPlayingCurrentPlaylist())
			{
				// Create the intent
				Intent prevIntent = new Intent(
					audioService.getPrevAction(), null,
					Radio8250.this, audioService.getClass());

				// Send the intent, i.e. tell it to go to the previous track
				startService(prevIntent);
			}
			else
			{
				// Not playing the current playlist, update the selection
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter
						= playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					// Unexpected error! Show the error
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// Check if it is playing our playlist
			if (isPlayingCurrentPlaylist())
			{
				// Create the intent
				Intent nextIntent = new Intent(
					audioService.getNextAction(), null,
					Radio8250.this, audioService.getClass());

				// Send the intent, i.e. tell it to go to the next track
				startService(nextIntent);
			}
			else
			{
				// Not playing the current playlist, update the selection
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter
						= playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					// Unexpected error! Show the error
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle on the fly
			if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat on the fly
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * The menu item id carries the playlist index and the group id picks the action handled in
	 * onContextItemSelected. Ringtone is only offered on devices with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int index)
	{
		// Must have a playlist
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		// Get the playlist item
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(
				6, index,
				0,
				R.string.audio_context_menu_track_info);
		}
		else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Add menu items
		if (ringtoneAllowed && hasTelephony())
			contextMenu.add(
				1,
				index, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			contextMenu.add(
				2,
				index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			contextMenu.add(
				3,
				index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			contextMenu.add(
				4,
				index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio8250_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	// Get the parent class names
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Request 50 is the write-settings screen. Its result code isn't used; the permission is
	 * checked again instead. If it was granted, the flow goes on to the storage permission step
	 * with the stored index.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check the request code
		switch (requestCode)
		{
		case 50:

			// If we have the permission and have a pending operation, handle it now
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestValue != -1)
					handleStoragePermission(pendingRequestCode, pendingRequestValue);
			}
			else
			{
				// Update the pending values
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
			break;
		}

		// Call the base class
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The menu item id is the playlist index, and -1 is left to the base class. The group id
	 * selects the action. Every listed group returns true even when its checks fail and nothing
	 * happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();
		if (id != -1)
		{
			int category = menuItem.getGroupId();
			switch (category)
			{
			case 1:

				// Set as ringtone
				if (ringtoneAllowed)
				{
					// Check if we have permission to write to settings
					if (canWriteSettings())
					{
						// Yes, we can handle this now
						handleStoragePermission(1, id);
					}
					else requestWriteSettings(1, id);
				}
				break;

			case 2:

				// Set as notification sound
				if (notificationAllowed)
				{
					// Check if we have permission to write to settings
					if (canWriteSettings())
					{
						// Yes, we can handle this now
						handleStoragePermission(2, id);
					}
					else requestWriteSettings(2, id);
				}
				break;

			case 3:

				// Set as alarm sound
				if (alarmAllowed)
				{
					// Check if we have permission to write to settings
					if (canWriteSettings())
					{
						// Yes, we can handle this now
						handleStoragePermission(3, id);
					}
					else requestWriteSettings(3, id);
				}
				break;

			case 4:

				if (shareAllowed)
				{
					// Share only the selected track
					Intent shareIntent = null;

					// Get the requested item
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							String description = describeTrack(item);
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, ConfigLoader.getStationName(this, themeColor));
							}

							// Send the message
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							// Unexpected error! Show the error
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Some other error! Show the error
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					// Tell the system to run the intent
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			case 6:

				// Show the track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(id);
					if (item != null)
					{
						pendingItem = item;
						showDialog(3);
					}
				}
				break;

			case 11:

				// Download and play
				if (playlist != null)
				{
					// Get the playlist item
					AudioItem item = playlist.getItem(id);

					// Is this item downloadable
					if (item != null && item.isCacheable() && !item.type.isLive())
					{
						// Generate an intent ID so we can later identify it
						final int downloadId = IdGenerator.next();

						// Create the final intent
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.audio.action.PLAY", null, this, AudioService.class);
						startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TRACK_INDEX", id);
						startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_ID", currentPlaylist.id);
						startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_MANAGER_PREFIX", Radio8250_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.TITLE", title);

						// Create a load intent so the playlist can be reloaded
						// after downloading is done
						Intent loadIntent = Radio8250_PlaylistManager.createLoadIntent(this, "Radio8250_playlist.json");
						PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYLIST_LOAD_INTENT", loadPending);

						// Wrap it in a pending intent so it can be sent to
						// the cacheService when the download is done
						PendingIntent playPending = PendingIntent.getService(this, downloadId, startIntent, 0);
						if (playPending != null)
						{
							// Start the download
							if (cacheService != null)
							{
								cacheService.startDownload(item.uri, false, true, playPending);
							}
							else
							{
								// Create the intent
								Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY_INTENT", playPending);

								// Send the intent, i.e. tell the service to download
								startService(downloadIntent);
							}

							// Send the event to Analytics
							Analytics.trackEvent("Radio", "Play", "Radio8250");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:

				// Download only
				if (playlist != null)
				{
					// Get the playlist item
					AudioItem item = playlist.getItem(id);

					// Is this item downloadable
					if (item != null && item.isCacheable() && !item.type.isLive())
					{
						if (cacheService != null)
						{
							// Start the download
							cacheService.download(item.uri);
						}
						else
						{
							// Create the intent
							Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", item.uri);
							startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.AUTOPLAY", false);

							// Send the intent, i.e. tell the service to download
							startService(startIntent);
						}
					}
				}
				break;

			case 13:

				// Stop the download
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(id);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			case 15:

				// Play the file
				playTrack(id);

				// Send the event to Analytics
				Analytics.trackEvent("Radio", "Play", "Radio8250");
				break;

			case 16:

				// Pause playback of the current track
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Create the intent
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null,
						Radio8250.this, audioService.getClass());

					// Send the intent, i.e. tell it to pause
					startService(pauseIntent);
				}
				break;

			case 17:

				// Stop playback of the current track
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Create the intent
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						Radio8250.this, audioService.getClass());

					// Send the intent, i.e. tell it to stop
					startService(stopIntent);
				}
				break;

			case 18:

				// Restart the track from the beginning
				if (audioService != null && playlist != null)
				{
					boolean gotIt = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						// We're playing this track, seek to zero
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getUri(id), 0);
						gotIt = true;
					}
					else if (cacheService != null)
					{
						// Just reset the cached position
						cacheService.setItemProgress(playlist.getUri(id), 0);
						gotIt = true;
					}

					// Need to update the list
					if (gotIt)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:

				// Delete the file from the cache
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(id);
					if (item != null)
					{
						if (cacheService != null) cacheService.deleteCachedFile(item.uri);
						else
						{
							// Create the intent
							Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps008.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.FROM_URI", item.uri);

							// Send the intent, i.e. tell the service to delete
							startService(startIntent);
						}
					}
				}
				break;

			default:

				// Could be some other item, let the base class handle it
				return super.onContextItemSelected(menuItem);
			}

			// Handled
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Used for sending messages
		localBroadcast = LocalBroadcastManager.getInstance(this);

		// Set up the toolbar
		setToolbarTitle(R.string.Radio8250_activity_title);

		// Initialize the media controls
		ViewStub media_controls = (ViewStub)findViewById(R.id.music_controls);
		if (media_controls != null)
		{
			media_controls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking the
			// stub's.
			media_controls.setInflatedId(View.NO_ID);

			// Get control view
			View controls = media_controls.inflate();
			if (controls == null) media_controls.setVisibility(View.GONE);
		}

		// Initialize the media controls
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Get the recycler view
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		// The playlist will either be loaded in playlist manager or added below
		// via the playlist builder
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Get the theme color
		if (themeColor == -1)
			themeColor = ConfigLoader.getDefaultIndex(this);

		// Parse state
		boolean showingTrackInfoLocal = false,
			gettingTrackInfoLocal = false;
		// Keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(
				"ShowingTrackInfo");
			showingTrackInfoLocal = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(
				"LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable(
				"GettingTrackInfo");
			if (pendingItem != null) gettingTrackInfoLocal = true;
			trackInfoTitle = savedInstanceState.getString(
				"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
				"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
				"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
				"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
				"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(
				"StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}

		// Get any intent extras
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(
				"AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra(
				"fromNotification", false);
		}

		// Determine whether to autoplay
		autoPlayFirst = (savedInstanceState == null &&
			!fromNotification);

		// Load the playlist, but not if the manager is already busy
		if (!Radio8250_PlaylistManager.isLoading(this))
		{
			// Check if expanding is allowed
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio8250_track_types,
				R.array.Radio8250_track_files);

			if (playlistExpandable)
			{
				// Always show the refresh action
				needRefreshAction = true;

				// Load the playlist, force a reload if track info is being shown
				long maxAge = (showingTrackInfoLocal || gettingTrackInfoLocal ? 0L : DateUtils.DAY_IN_MILLIS);
				loadPlaylist(maxAge);
			}
			else
			{
				// If expanding is not allowed, build the playlist from the resources
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Radio8250/radio_playlist_200038_57219_8250";
				builder = builder.withResources(this,
					R.array.Radio8250_track_files,
					R.array.Radio8250_track_titles,
					R.array.Radio8250_track_descriptions,
					R.array.Radio8250_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.order = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		}
		else
		{
			// Check our saved instance to see if we set
			// the expanding flag already
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio8250_track_types,
					R.array.Radio8250_track_files);

				// Set the refresh action flag
				needRefreshAction = playlistExpandable;
			}

			// Show that the playlist is refreshing if it is
			if (Radio8250_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume controls control music audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad layout
		AdLoader.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager)
			getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// If no color specified, get the default color from the
		// current theme
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info and is filled in onPrepareDialog. Dialog 3 is the progress dialog
	 * shown while metadata is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder alert = null;
		switch (id)
		{
		case 2:

			// Inflate the track dialog XML
			LayoutInflater li = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			// Build the dialog
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.track_info_dialog_title);
			alert.setView(trackInfoView);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					showingTrackInfo = false;
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			dialog = alert.create();
			break;

		case 3:

			// Create the progress dialog
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling only acts while a task is running. removeDialog makes the next
					// showDialog(3) create a fresh dialog and run onPrepareDialog again.
					if (activeTask != null)
					{
						activeTask.cancel(true);
						activeTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;

		default:

			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Get the share item for icon change
		if (shareAsAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// Get the Refresh item, if available
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Starts an animation that was asked for before this menu item existed, for example
			// during a refresh across rotation.
			if (refreshAnimating) startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Show the options menu
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load the ad layout
		AdLoader.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The task is cancelled so its listener doesn't post dialog work into a destroyed
		// activity.
		if (activeTask != null)
		{
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.shuffle_mode_on:

			setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:

			setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_single:

			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else handled = false;
			break;

		case R.id.repeat_mode_all:

			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else handled = false;
			break;

		case R.id.repeat_mode_off:

			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				// Create the intent
				Intent stopIntent = new Intent(
					audioService.getStopAction(), null,
					Radio8250.this,
					audioService.getClass());

				// Send the intent, i.e. tell it to stop
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.share:
		{
			// The default is to share the playing track, otherwise
			// the current track and fall back to a generic message

			// Get the track info, if available
			String description = "";
			// The player's text takes priority over the playlist selection. The "no track"
			// placeholder is never shared.
			if (audioService != null &&
				audioService.hasTrack())
			{
				// Description of the player has a higher
				// priority than the playlist info
				String playerTitle = audioService.getNowPlayingText();
				if (playerTitle != null && playerTitle.length() > 0
					&& !playerTitle.equals(getString(R.string.no_track)))
					description = getString(R.string.listening_to, playerTitle);

				// Add the track URI if it's to be shared
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasLink())
				{
					if (description.length() > 0)
						description += " ";
					description += currentItem.uri;
				}
			}
			else if (playlist != null)
			{
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1)
					description = describeTrack(playlist.getCurrentItem());
			}

			// No current track, send a generic statement
			if (description.length() == 0)
			{
				description = getString(R.string.listening_to, ConfigLoader.getStationName(this, themeColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
		}
		handled = true;
		break;

		case R.id.refresh:
		{
			// Save the list position and refresh the playlist
			savePlaybackState();
			refreshPlaylist();
			Analytics.trackEvent("Radio", "Refresh", "Radio8250");
			Analytics.trackScreenEvent("Radio", "Refresh", null);

			handled = true;
		}
		break;

		}
		if (!handled) return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the list position and player state
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Prepare the base class
		super.onPrepareDialog(id, dialog);

		// Update the dialog as requested
		switch (id)
		{
		// Each optional section is hidden when its text is null or empty, so a reused dialog never
		// shows a previous track's values.
		case 2:

			updateTrackInfoViews();
			break;

		case 3:
		{
			// Get the pending item
			final AudioItem item = pendingItem;
			// No item to fetch, for example after recreation without a pending item. The dialog is
			// removed in a posted call (Radio8250_UnableToGetInfoToast) rather than during its own prepare.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Radio8250_UnableToGetInfoToast(this));
				}

				Analytics.trackScreenEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				return;
			}

			// Is it a stream
			if (item.type.isLive())
			{
				// Only try URLs that aren't known to be bad
				String uri = item.uri;
				// A URI equal to lastBadHtml is not fetched again; the dialog opens at once without
				// server details.
				if (isNewHtml(uri))
				{
					// Start the task to get the stream metadata
					pendingItem = item;
					// A failed fetch records the URI in lastBadHtml (Radio8250_LoaderCallback)
					StreamInfoTask task = new StreamInfoTask(new Radio8250_LoaderCallback(this, item));
					activeTask = task;
					task.execute(new String[] { uri });
				}
				else
				{
					showTrackInfo(item, MetadataResult.empty());
				}
			}
			else
			{
				pendingItem = item;
				MetadataCallback listener = new Radio8250_MetadataResultCallback(this, item);
				if (item.isAsset())
				{
					// Asset item, read the metadata from the asset file
					AssetInfoTask task = new AssetInfoTask(listener);
					activeTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist.folder;
						// Asset paths are folder/uri when the playlist has a folder. A file that
						// can't be opened clears the task, and Radio8250_ErrorTrackInfoTask shows only title and description.
						String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						activeTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Radio8250_ErrorTrackInfoTask(this, item));
						}
					}
				}
				else
				{
					// Other item, read the metadata from its URI
					CacheLoadTask task = new CacheLoadTask(listener);
					activeTask = task;
					task.execute(new String[] { item.uri });
				}
			}
		}
		break;

		}
	}

	/**
	 * Pushes the track info fields into the views of dialog 2; onPrepareDialog(2) calls it.
	 */
	void updateTrackInfoViews()
	{
		// Fill in the track information
		if (showingTrackInfo && trackInfoView != null)
		{
			// Update the dialog data
			TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (text != null)
				text.setText(trackInfoTitle != null &&
					trackInfoTitle.length() > 0 ? trackInfoTitle :
					getString(R.string.track_has_no_title));

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Scroll to the saved position
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted because the text has not been laid out yet, and
					// scrolling now would be clamped to the old height.
					if (scroll != null)
						scroll.post (new Runnable()
						{
							@Override
							public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from handleStoragePermission. The index comes from pendingRequestValue.
	 * The pending values are reset for every request code, including ones passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:

			// Check if we got permission
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:

			// Check if we got permission
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:

			// Check if we got permission
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
			break;

		default:

			// Call the base class
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Update the pending values as we're done
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Don't refresh the playlist if not expandable
		if (!playlistExpandable) return;

		AdLoader.resume();

		// Check the state of the playlist manager
		PlaylistStatus status = Radio8250_PlaylistManager.readStatus(this);
		// EXPANDED triggers a new expansion, and SAVED reloads the file if it is at most one day
		// old. Other states leave the playlist as it is.
		if (status == PlaylistStatus.EXPANDED)
		{
			refreshPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Call the base class
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save state that needs to be restored when view is recreated
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the view only while the dialog shows. Otherwise the
		// last stored value is kept.
		if (showingTrackInfo)
		{
			// Get the scroll position
			if (trackInfoView != null)
			{
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null)
				{
					trackInfoScrollY = scroll.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the stream mode preference
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps008.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps008.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive intents for music player state
		if (audioReceiver == null)
		{
			// Create the filter for receiving broadcast intents from the player
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps008.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the receiver
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, filter);
		}

		// Register to receive intents for ringtone/sound setting
		if (ringtoneReceiver == null)
		{
			// Create the filter for receiving broadcast intents
			IntentFilter sfilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.RINGTONE_SET");
			sfilter.addAction("com.E.L.I.lab.dev3939.andapps008.SetRingtoneService.ERROR");
			sfilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the receiver
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, sfilter);
		}

		// Register to receive results from playlist manager
		if (playlistReceiver == null)
		{
			// Create the filter for receiving broadcast intents from the playlist manager
			IntentFilter pfilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pfilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pfilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pfilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pfilter.addAction("com.E.L.I.lab.dev3939.andapps008.Radio8250.PlaylistManager.broadcast.ERROR");
			pfilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the receiver
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, pfilter);
		}

		// Sync the UI to the audio service, if available
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless it's already being saved
		if (playlistExpandable && !Radio8250_PlaylistManager.isSaving(this))
			savePlaylist();

		// Cancel any in-process cache sync
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from services
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister for broadcast intents
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister for receiving messages from playlist manager
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleanup the UI
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textRgb)
	{
		// Check if we got one
		if (rgb != -1)
		{
			// Yes, cache it
			toolbarColor = rgb;

			// Use it as the controls background
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}

		// Apply toolbar colors
		applyToolbarColors(textRgb);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void applyToolbarColors(int color)
	{
		// No color given, take it from the toolbar theme
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeFromRes(this, themeId));
				controlColor = color;
			}
		}
		else controlColor = color;

		controlSecondaryColor = controlColor;
		int themeId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
		// The secondary color falls back to controlColor when no toolbar theme is set.
		if (themeId != 0)
			controlSecondaryColor = ThemeUtils.getThemeColorOr(ThemeUtils.getThemeFromRes(this, themeId), controlColor);

		// Tint the controls
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) title.setTextColor(controlColor);
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) time.setTextColor(controlColor);
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Creates the adapter on first use and swaps the playlist later. Then it restores the saved
	 * list position and starts any pending autoplay.
	 */
	private void updatePlaylistView()
	{
		if (playlistView == null) return;
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new AudioListAdapter(
				this, this, this, playlist,
				R.layout.audio_list_row_radio8250));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Start any pending autoplay
		if (playlist != null && audioService != null)
		{
			// A requested track plays only when the service is stopped, or paused on a different
			// playlist. The request is dropped either way so it runs at most once.
			if (autoPlayTrack >= 0)
			{
				// We need to play a specific track
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistsMatch))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// autoPlayFirst is only cleared once a service and playlist exist, so a launch
				// before binding still autoplays later.
				if (!autoPlayFirst) return;
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistsMatch))
					playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	private static boolean enabled = true;
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	private int toolbarColor;

	// Return the prefs for saving player states
	private SharedPreferences getStatePrefs()
	{
		return (getSharedPreferences(
			"com.E.L.I.lab.dev3939.andapps008.AudioActivity",
			MODE_PRIVATE));
	}

	/**
	 * Returns the order given to new and reloaded playlists.
	 */
	private Playlist.PlaylistOrder getPlaylistMode()
	{
		// Default is sequential
		Playlist.PlaylistOrder ret = Playlist.PlaylistOrder.valueOf(getStatePrefs().getString(
			"PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
		if (ret == null)
		{
			if (playlist != null) ret = playlist.order;
			else if (audioService != null) ret = audioService.getPlaylistOrder();
			else ret = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return ret;
	}

	/**
	 * Returns the repeat mode given to new and reloaded playlists.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.valueOf(getStatePrefs().getString(
			"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Stores the first fully visible row under "listIndex", and 0 when no row is fully visible.
	 * The player state and current track are stored too. Nothing is written before the layout
	 * manager exists.
	 */
	private void savePlaybackState()
	{
		int listIndex = 0;
		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			// Save current view state and list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service's playlist matches the one shown here.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// Check if service is playing our playlist
		return (audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Below M, write-settings access comes with the install, so only M and later need the runtime
	 * check.
	 */
	private boolean canWriteSettings()
	{
		// Check if we're pre-Marshmallow
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// No, check if we can write settings
			ret = Settings.System.canWrite(this);
		}
		return ret;
	}

	/**
	 * Without a TelephonyManager, telephony is assumed to exist. Only PHONE_TYPE_NONE counts as
	 * missing.
	 */
	private boolean hasTelephony()
	{
		// Does it have telephony hardware
		boolean ret = true;
		TelephonyManager tm = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null &&
			tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			ret = false;
		return ret;
	}

	/**
	 * If the refresh item doesn't exist yet, refreshAnimating stays true so onCreateOptionsMenu
	 * starts the animation. The flag is also saved across recreation.
	 */
	private void startRefreshAnimation()
	{
		// Start later if the menu item isn't ready yet
		boolean deferStart = true;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			deferStart = false;
		}
		refreshAnimating = deferStart;
	}

	private void stopRefreshAnimation()
	{
		// Stop it now
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		// Clears the deferred start as well, so a later menu creation doesn't restart it.
		refreshAnimating = false;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Only show the pause button when playing our playlist
		boolean showPause = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void setTrackTitle(String title)
	{
		// statusText keeps the last title so it can be restored after recreation.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setTimeText(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(s);
	}

	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinker != null) blinker.start();
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			// Blinking may have left the time invisible, so visibility is restored when it stops.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Update the current time display and the play/pause buttons,
	 * and set the track title if not shown yet
	 */
	private void refreshPlaybackUi()
	{
		// Sanity check
		if (audioService == null || !isPlayingCurrentPlaylist())
			return;

		if (audioService.hasTrack())
		{
			// Set the track title if not shown yet
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			// Get the current seek position and update display
			int seekPosition = audioService.getPosition();
			// -1 means the position is unknown and shows as "0:00".
			if (seekPosition != -1) setTimeText(TimeFormat.format(seekPosition));
			else setTimeText("0:00");
			// The one-second updater is started only while playing. It keeps reposting itself
			// until the service stops playing.
			if (audioService.isPlaying() && currentTimeView != null)
				currentTimeView.postDelayed(positionUpdater, 1000L);
		}
		else setTimeText("0:00");

		// Update the button states
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Runs every 1000 ms while playing. It reposts on the seek bar when one exists, otherwise on
	 * the time view, and stops once the service isn't playing.
	 */
	private Runnable positionUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1)
						{
							seekBar.setProgress(seekPosition);
							setTimeText(TimeFormat.format(seekPosition));
						}
						else
						{
							seekBar.setProgress(seekPosition);
							setTimeText("0:00");
						}
						if (audioService.isPlaying())
							seekBar.postDelayed(positionUpdater, 1000L);
					}
					else
					{
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1)
							setTimeText(TimeFormat.format(seekPosition));
						else setTimeText("0:00");
						if (audioService.isPlaying())
							currentTimeView.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		};

	// Blinking time text while paused effect
	private boolean blinkVisible = false;
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public final void run()
			{
				// Update the current time but only if showing
				if (currentTimeView != null)
				{
					// Switch between visible and invisible
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					// Each tick flips the time text between visible and invisible, so one blink
					// cycle is two ticks.
					blinkVisible = !blinkVisible;
				}
			}
		});

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	private ImageButton playButton, pauseButton, stopButton;
	private TextView trackTitleView, currentTimeView;
	private SeekBar seekBar;
	private Toast toast = null;
	private final Handler handler = new Handler();
	private PlayerType streamMode = PlayerType.STREAM;
	private int controlColor = 0xdfffffff;
	private int controlSecondaryColor = 0xdfffffff;
	/**
	 * -1 in both pending fields means no ringtone or sound request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;
	int themeColor = -1;

	private boolean cacheBound, retainingConfig;
	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(
				ComponentName name, IBinder service)
			{
				// Success - make a copy of the interface
				ServiceBinder binder = (ServiceBinder)service;
				// Once bound, the cache service switches to this activity's cache files before any
				// sync or download call uses it.
				cacheService = (AudioCacheService)binder.serviceRef.get();
				cacheBound = true;

				// Select the cache files
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadCache("Radio8250_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				cacheRecords = null;
			}
		};
	// Use this to operate on any cache function
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	private TrackInfoTask cacheRecords;

	private int lastRotation = -1;
	// Track to play once the playlist is ready
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean refreshAnimating, playlistExpandable, needRefreshAction;
	private Playlist playlist;

	AudioItem pendingItem;
	MetadataTask activeTask;
	boolean showingTrackInfo;
	// Keep track of a bad stream info URL so it isn't visited over and over
	volatile String lastBadHtml;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;

	private boolean bindRequested = false, serviceBound = false;
	/**
	 * Binding callback for the playback service. It adopts or hands over the playlist and consumes
	 * any pending autoplay, because the activity can't play anything until the service is bound.
	 */
	private ServiceConnection playbackConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(
				ComponentName name, IBinder service)
			{
				// Success - make a copy of the interface
				ServiceBinder binder =
					(ServiceBinder)service;
				audioService =
					(AudioService)binder.serviceRef.get();
				serviceBound = true;

				// Sync the UI to the audio service, if available
				refreshPlaybackUi();

				// If playback is paused and we're showing our playlist, show the
				// blinking time to tell user we're paused
				if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState
						.Paused)
					startBlinking();

				// Sync the playlist with the service
				if (playlist != null && audioService != null)
				{
					Playlist copyPlaylist = audioService.getPlaylist();
					if (copyPlaylist != null && copyPlaylist.size() != 0)
					{
						// The service's copy replaces ours when the two match, so the list shows
						// the service's current index and state rather than a stale local copy.
						if (playlist.matches(copyPlaylist))
						{
							// Use the copy from the service
							playlist = copyPlaylist;

							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Update the UI
							AudioListAdapter adapter =
								(AudioListAdapter)playlistView
									.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(copyPlaylist);
						}
					}
					else
					{
						// The service has no playlist, give it ours
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					// Start any pending autoplay
					if (autoPlayTrack >= 0)
					{
						// We need to play a specific track
						playTrack(autoPlayTrack);

						autoPlayTrack = -1;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst)
					{
						// Play the first track
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};
}
