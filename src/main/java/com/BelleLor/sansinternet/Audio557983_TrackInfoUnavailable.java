/*
 * Runnable that dismisses the busy dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.BelleLor.sansinternet;

import android.widget.Toast;

final class Audio557983_TrackInfoUnavailable
  implements Runnable
{
  final Audio557983 activity;
  
  Audio557983_TrackInfoUnavailable(Audio557983 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio557983.DIALOG_BUSY);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
