package com.E.L.I.lab.dev3939.andapps008;

/**
 * Fills the track info fields from loaded metadata and shows dialog 2.
 */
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
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio76696.clearTrackInfo(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// Null metadata leaves artist, album and genre empty rather than null.
		if (metadata != null)
		{
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoGenre = metadata.genre;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoGenre = "";
		}
		this.audio.trackInfoComment = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio76696.applyTrackInfo(this.audio);
		this.audio.trackInfoDialogShown = true;
		Audio76696.refreshTrackInfo(this.audio);
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
