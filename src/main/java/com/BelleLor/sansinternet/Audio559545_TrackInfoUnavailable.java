/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * instead of dialog 2.
 */
package com.BelleLor.sansinternet;

import android.widget.Toast;

final class Audio559545_TrackInfoUnavailable implements Runnable
{
    final Audio559545 outer;

    Audio559545_TrackInfoUnavailable(final Audio559545 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
