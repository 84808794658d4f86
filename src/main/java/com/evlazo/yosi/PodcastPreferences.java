package com.evlazo.yosi;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    /** The playback mode named in the default shared preferences, STREAM when unset. */
    static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlaybackMode
        // constant.
        return PlaybackMode.valueOf(name);
    }
}
