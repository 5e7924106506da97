/*
 * Runnable that closes the progress dialog on the given Audio76696 and shows a long toast saying
 * track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.widget.Toast;

final class UnableToGetInfoToast
	implements Runnable
{
	final Audio76696 audio;

	UnableToGetInfoToast(Audio76696 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio76696.PROGRESS_DIALOG);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
