package com.garravel.btsofflinemusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

    /**
     * Holds a StreamingMode name.
     */
    static final String KEY_STREAMING_MODE = "streaming_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored streaming mode. STREAM when nothing is stored, or when the stored value is not a
     * StreamingMode name.
     */
    @SuppressWarnings("deprecation")
    public static StreamingMode getStreamingMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name;

        try {
            name = prefs.getString(KEY_STREAMING_MODE, null);
        } catch (ClassCastException e) {
            // Stored under another type.
            return StreamingMode.STREAM;
        }

        if (name == null) {
            return StreamingMode.STREAM;
        }

        try {
            return StreamingMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return StreamingMode.STREAM;
        }
    }
}
