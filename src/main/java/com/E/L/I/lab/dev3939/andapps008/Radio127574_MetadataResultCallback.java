/*
 * Turns the tags read from a local track into the owner's track-info state: it closes the progress
 * dialog, resets and fills the fields, refreshes the views and the panel, then shows the info
 * dialog.
 */
package com.E.L.I.lab.dev3939.andapps008;

/**
 * Fills the owner's track-info fields from metadata, using empty strings when metadata is null.
 * Shoutcast is always emptied.
 */
final class Radio127574_MetadataResultCallback implements MetadataCallback {
	Radio127574_MetadataResultCallback(Radio127574 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown with the refreshed fields.
		owner.removeDialog(Radio127574.TRACK_INFO_PROGRESS_DIALOG);

		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		if( metadata != null ) {
			// A non-null TrackMetadata may still hold null tags, and those nulls are copied
			// through unchanged.
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		
		owner.updateTrackInfoPanel();

		owner.showDialog(Radio127574.TRACK_INFO_DIALOG);
		
		// Analytics label for the path where tags were read.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	final Radio127574 owner;
	final AudioItem item;
}
