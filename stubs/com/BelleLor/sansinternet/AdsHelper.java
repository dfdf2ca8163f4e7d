package com.BelleLor.sansinternet;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an outside ad service, which is not part of this build: it shows no ad and keeps the
 * ad container hidden.
 */
final class AdsHelper {
    private AdsHelper() {
    }

    static void loadInto(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
