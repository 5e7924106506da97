/*
 * Metadata callback that closes the progress dialog on the given Audio76696 and fills its track
 * info fields from the item's title and description plus the metadata's artist, album and year. It
 * then refreshes the views, marks track info as showing, refreshes the panel, opens the track info
 * dialog and logs an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps008;

final class MetadataResultCallback
	implements MetadataCallback
{
	final Audio76696 audio;
	final AudioItem item;

	MetadataResultCallback(Audio76696 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.audio.removeDialog(Audio76696.PROGRESS_DIALOG);
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// Null metadata leaves artist, album and year empty rather than null.
		if (metadata != null)
		{
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.updateTrackInfoPanel();
		this.audio.showDialog(Audio76696.TRACKINFO_DIALOG);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
