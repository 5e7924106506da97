/*
 * Tag-read callback for a Radio8250: it turns the TrackMetadata of the bound AudioItem into the
 * owner's track-info fields and opens dialog 2 once those fields and the views are up to date.
 */
package com.E.L.I.lab.dev3939.andapps008;

final class Radio8250_MetadataResultCallback
		implements MetadataCallback {
	@Override
	public void onMetadata(TrackMetadata metadata) {
		// The dialog with id 3 is closed before dialog 2 opens.
		this.radio.removeDialog(3);

		this.radio.clearTrackInfo();

		this.radio.trackInfoTitle = this.item.title;
		// Without metadata these fields are blanked, so values left over from an earlier track
		// never appear.
		if (metadata != null) {
			// Tags missing from a non-null TrackMetadata arrive as null and are stored as null.
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Shoutcast status never comes from file tags, so it is blanked on every call.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		// Views are refreshed only after every field has been set.
		this.radio.updateTrackInfoViews();

		this.radio.showingTrackInfo = true;

		this.radio.updateTrackInfoPanel();

		this.radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	Radio8250_MetadataResultCallback(Radio8250 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	private final Radio8250 radio;
	private final AudioItem item;
}
