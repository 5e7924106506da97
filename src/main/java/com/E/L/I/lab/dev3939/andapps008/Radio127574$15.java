package com.E.L.I.lab.dev3939.andapps008;

/**
 * Holds the owner and item so that a result goes to showTrackInfo for the item given at
 * construction.
 */
final class Radio127574$15 implements com.E.L.I.lab.dev3939.andapps008.StreamInfoTask.Callback {
	Radio127574$15(Radio127574 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	// Only error codes -3 and -1 keep the failed stream's URI
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		owner.lastBadHtml = html;
	}

	@Override
	public final void onResult(MetadataResult result) {
		owner.showTrackInfo(item, result);
	}

	final Radio127574 owner;
	final AudioItem item;
}
