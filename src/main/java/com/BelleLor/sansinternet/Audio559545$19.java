package com.BelleLor.sansinternet;

import android.widget.Toast;

final class Audio559545$19 implements Runnable
{
    final /* synthetic */ Audio559545 outer;

    Audio559545$19(final Audio559545 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
