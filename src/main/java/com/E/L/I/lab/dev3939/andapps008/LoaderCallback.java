package com.E.L.I.lab.dev3939.andapps008;

/**
 * Passes one item's track loader result back to the Audio76696 screen.
 */
final class LoaderCallback
	implements StreamInfoTask.Callback
{
	final Audio76696 audio;
	final AudioItem item;

	LoaderCallback(Audio76696 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(MetadataResult result)
	{
		this.audio.showTrackInfo(this.item, result);
	}

	/**
	 * Any other code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String message, int code)
	{
		// only codes -3 and -1 carry the failed stream's URI
		if ((code != -3) && (code != -1))
			return;

		this.audio.lastBadHtml = message;
	}
}
