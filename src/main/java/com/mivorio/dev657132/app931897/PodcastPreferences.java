/*
 * Reads the stored player type from the private preferences file named after the audio screen and
 * turns it back into a PlayerType.
 */
package com.mivorio.dev657132.app931897;

import android.content.Context;

/**
 * Player settings in the screens' shared preferences.
 */
final class PodcastPreferences {

    private static final String PREFS_NAME = "com.mivorio.dev657132.app931897.AudioActivity";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The stored player type; STREAM when none or an unknown one is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
