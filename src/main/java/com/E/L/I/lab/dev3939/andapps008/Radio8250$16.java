package com.E.L.I.lab.dev3939.andapps008;

final class Radio8250$16
		implements MetadataCallback {
	@Override
	public void onMetadata(TrackMetadata metadata) {
		// The dialog with id 3 is closed before dialog 2 opens.
		this.this$0.removeDialog(3);

		this.this$0.clearTrackInfo();

		this.this$0.trackInfoTitle = this.item.title;
		// Without metadata these fields are blanked, so values left over from an earlier track
		// never appear.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;

		// Views are refreshed only after every field has been set.
		this.this$0.updateTrackInfoViews();

		this.this$0.showingTrackInfo = true;

		this.this$0.updateTrackInfoPanel();

		this.this$0.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	Radio8250$16(Radio8250 paramRadio8250, AudioItem paramAudioItem) {
		this.this$0 = paramRadio8250;
		this.item = paramAudioItem;
	}

	private final Radio8250 this$0;
	private final AudioItem item;
}
