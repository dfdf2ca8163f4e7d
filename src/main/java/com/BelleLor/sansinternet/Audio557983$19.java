package com.BelleLor.sansinternet;

import android.widget.Toast;

final class Audio557983$19
  implements Runnable
{
  final Audio557983 activity;
  
  Audio557983$19(Audio557983 paramAudio557983)
  {
    this.activity = paramAudio557983;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed, and a long toast takes the place of the track info dialog.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
