package com.E.L.I.lab.dev3939.andapps008;

final class Radio8250$15
		implements StreamInfoTask.Callback {
	@Override
	public final void onResult(MetadataResult resp) {
		// The item is the one bound when this callback was created, not whatever is selected when
		// loading ends.
		this.outer.showTrackInfo(this.item, resp);
	}

	@Override
	public final void onError(String response, int code) {
		// Only error codes -3 and -1 keep the failed stream's URI on the outer object. Every other
		// code is ignored.
		switch (code) {
			case -3:
			case -1:
				this.outer.lastBadHtml = response;
				break;
			default:
				break;
		}
	}

	Radio8250$15(Radio8250 paramRadio8250, AudioItem paramAudioItem) {
		this.outer = paramRadio8250;
		this.item = paramAudioItem;
	}

	private final Radio8250 outer;
	private final AudioItem item;
}
