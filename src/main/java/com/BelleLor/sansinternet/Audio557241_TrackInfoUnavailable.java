/*
 * Runnable that closes the busy dialog and shows a long toast saying that track info could not be
 * fetched.
 */
package com.BelleLor.sansinternet;

import android.widget.Toast;

final class Audio557241_TrackInfoUnavailable implements Runnable {
    Audio557241_TrackInfoUnavailable(Audio557241 activity) {
        this.activity = activity;
    }

    final Audio557241 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(Audio557241.DIALOG_BUSY);
        Toast.makeText(this.activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
