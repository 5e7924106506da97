/*
 * Runnable that swaps the progress dialog for the track info dialog on the given Audio76696,
 * filling only the item's title and description and blanking artist, album, year and shoutcast,
 * then logs an analytics event for this error case.
 */
package com.E.L.I.lab.dev3939.andapps008;

final class ErrorTrackInfoTask
	implements Runnable
{
	final Audio76696 audio;
	final AudioItem item;

	ErrorTrackInfoTask(Audio76696 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio76696.PROGRESS_DIALOG);
		this.audio.clearTrackInfo();
		this.audio.updateTrackInfoPanel();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio76696.TRACKINFO_DIALOG);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
