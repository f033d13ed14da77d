/*
 * Looks up the player type stored in the app's private preferences file, and defaults to STREAM
 * when nothing is stored.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {
    private static final String PREFS_NAME = "com.lannotra.murottal.mohamed.refaat.mp3.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf needs the stored string to be an exact PlayerType constant name, or it throws
        // IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
