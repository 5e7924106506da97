/*
 * Connects a StreamInfoTask to the Radio127574 screen: a failure that names a URI is recorded on
 * the owner, and every result, null included, goes on to showTrackInfo.
 */
package com.E.L.I.lab.dev3939.andapps008;

/**
 * Holds the owner and item so that a result goes to showTrackInfo for the item given at
 * construction.
 */
final class Radio127574_LoaderCallback implements StreamInfoTask.Callback {
	Radio127574_LoaderCallback(Radio127574 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	// Only error codes -3 and -1 keep the failed stream's URI
	@Override
	public final void onError(String message, int code) {
		// Code -2 carries error text rather than a URI, so it is dropped here.
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastBadHtml = message;
	}

	@Override
	public final void onResult(MetadataResult result) {
		owner.showTrackInfo(item, result);
	}

	final Radio127574 owner;
	final AudioItem item;
}
