package com.BelleLor.sansinternet;

import android.widget.Toast;

final class Audio557952_TrackInfoUnavailable
  implements Runnable
{
  final Audio557952 audio;

  Audio557952_TrackInfoUnavailable(Audio557952 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio557952.GETTING_TRACK_INFO_DIALOG_ID);
    // Dialog 3 is closed before the toast is shown.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
