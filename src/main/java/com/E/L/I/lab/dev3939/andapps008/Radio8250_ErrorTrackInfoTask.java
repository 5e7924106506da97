/*
 * The same fallback for a Radio8250 owner: run clears the track-info state, fills only title and
 * description from the bound AudioItem, refreshes the views, sets showingTrackInfo and opens
 * dialog 2 in place of progress dialog 3.
 */
package com.E.L.I.lab.dev3939.andapps008;

final class Radio8250_ErrorTrackInfoTask
		implements Runnable {
	@Override
	public void run() {
		// Fallback used when metadata cannot be read; only title and description come from the
		// item.
		this.radio.removeDialog(3);

		this.radio.clearTrackInfo();
		// Here the state refresh runs before the fields are filled and before showingTrackInfo is
		// set.
		this.radio.updateTrackInfoPanel();

		this.radio.trackInfoTitle = this.item.title;
		// No metadata exists on this path, so these fields are always empty.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.updateTrackInfoViews();

		this.radio.showingTrackInfo = true;

		this.radio.showDialog(2);

		// The label separates this fallback from the tag-read path.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Radio8250_ErrorTrackInfoTask(Radio8250 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	private final Radio8250 radio;
	private final AudioItem item;
}
