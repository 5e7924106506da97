/*
 * Fallback display for an item whose metadata could not be read: run rebuilds the owner's
 * track-info fields from the bound AudioItem alone, refreshes the views, flags the info as showing
 * and opens the info dialog.
 */
package com.E.L.I.lab.dev3939.andapps008;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * emptied.
 */
final class Radio127574_ErrorTrackInfoTask implements Runnable {
	Radio127574_ErrorTrackInfoTask(Radio127574 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Radio127574.TRACK_INFO_PROGRESS_DIALOG);

		owner.clearTrackInfo();
		// Runs before the fields are set here.
		owner.updateTrackInfoPanel();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(Radio127574.TRACK_INFO_DIALOG);
		
		// The label separates this fallback from the tag-read path in the analytics data.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio127574 owner;
	final AudioItem item;
}
