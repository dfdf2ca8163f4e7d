package com.BelleLor.sansinternet;

import android.content.Context;
import android.preference.PreferenceManager;

/** Podcast settings kept in the default shared preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored "player_mode", or STREAM when none or an unknown one is stored. */
    static PlayerMode getPlayerMode(Context c) {
        String mode = PreferenceManager.getDefaultSharedPreferences(c)
                .getString("player_mode", PlayerMode.STREAM.name());
        try {
            return PlayerMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return PlayerMode.STREAM;
        }
    }
}
