package com.evlazo.yosi;

import android.content.Context;
import android.content.SharedPreferences;

public class PodcastPreferences {

    private static final String KEY_PLAYBACK_MODE = "playback_mode";

    /** The playback mode named in the default shared preferences, STREAM when unset or unknown. */
    static PlaybackMode getPlaybackMode(Context context) {
        // The default shared preferences file, as PreferenceManager names it.
        SharedPreferences preferences = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String name = preferences.getString(KEY_PLAYBACK_MODE, null);
        if (name != null) {
            try {
                return PlaybackMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Unknown name: fall back to streaming.
            }
        }
        return PlaybackMode.STREAM;
    }
}
