/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.BelleLor.sansinternet;

import android.widget.Toast;

final class Audio557978_TrackInfoUnavailable implements Runnable
{
	final Audio557978 audio;

	Audio557978_TrackInfoUnavailable(final Audio557978 audio)
	{
		this.audio = audio;
	}

	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
