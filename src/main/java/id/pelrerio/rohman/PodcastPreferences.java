/*
 * Reads the playback type the user chose, kept as an enum name in the default shared preferences.
 */
package id.pelrerio.rohman;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {
    static final String PLAYBACK_TYPE = "playback_type";

    /**
     * A missing entry and a stored name that matches no PlaybackType constant both give STREAM.
     */
    public static PlaybackType getPlaybackType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_TYPE, PlaybackType.STREAM.name());
        try {
            return PlaybackType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlaybackType.STREAM;
        }
    }
}
