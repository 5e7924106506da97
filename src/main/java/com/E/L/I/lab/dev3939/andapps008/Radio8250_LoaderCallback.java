/*
 * StreamInfoTask callback bound to one Radio8250 and one AudioItem: failures that name a URI are
 * noted on the owner, and the result, which is null after any failure, always goes to
 * showTrackInfo.
 */
package com.E.L.I.lab.dev3939.andapps008;

final class Radio8250_LoaderCallback
		implements StreamInfoTask.Callback {
	@Override
	public final void onResult(MetadataResult resp) {
		// The item is the one bound when this callback was created, not whatever is selected when
		// loading ends.
		this.radio.showTrackInfo(this.item, resp);
	}

	@Override
	public final void onError(String message, int code) {
		// Only error codes -3 and -1 keep the failed stream's URI on the outer object. Every other
		// code is ignored.
		switch (code) {
			case -3:
			case -1:
				this.radio.lastBadHtml = message;
				break;
			// Code -2 holds error text, not a URI.
			default:
				break;
		}
	}

	Radio8250_LoaderCallback(Radio8250 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	private final Radio8250 radio;
	private final AudioItem item;
}
