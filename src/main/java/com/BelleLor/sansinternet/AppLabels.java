package com.BelleLor.sansinternet;

import android.content.Context;

/** The application's label, for the "listening to" texts. */
final class AppLabels {
    private AppLabels() {
    }

    static int getLabelId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    /** The label string labelId names, or the application's loaded label when labelId is 0 or -1. */
    static String getLabel(Context c, int labelId) {
        if (labelId != 0 && labelId != -1) {
            return c.getString(labelId);
        }
        return String.valueOf(c.getApplicationInfo().loadLabel(c.getPackageManager()));
    }
}
