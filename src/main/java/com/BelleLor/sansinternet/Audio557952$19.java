package com.BelleLor.sansinternet;

import android.widget.Toast;

final class Audio557952$19
  implements Runnable
{
  final Audio557952 audio;

  Audio557952$19(Audio557952 paramAudioActivity)
  {
    this.audio = paramAudioActivity;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // The duration 1 is Toast.LENGTH_LONG; dialog 3 is closed before the toast is shown.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
