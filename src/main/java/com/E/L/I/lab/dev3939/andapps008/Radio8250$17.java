package com.E.L.I.lab.dev3939.andapps008;

final class Radio8250$17
		implements Runnable {
	@Override
	public void run() {
		// Fallback used when metadata cannot be read; only title and description come from the
		// item.
		this.this$0.removeDialog(3);

		this.this$0.clearTrackInfo();
		// Here the state refresh runs before the fields are filled and before showingTrackInfo is
		// set.
		this.this$0.updateTrackInfoPanel();

		this.this$0.trackInfoTitle = this.item.title;
		// No metadata exists on this path, so these fields are always empty.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;

		this.this$0.updateTrackInfoViews();

		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Radio8250$17(Radio8250 paramRadio8250, AudioItem paramAudioItem) {
		this.this$0 = paramRadio8250;
		this.item = paramAudioItem;
	}

	private final Radio8250 this$0;
	private final AudioItem item;
}
