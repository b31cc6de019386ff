/*
 * Reads one cache switch from the app's private shared preferences; the stored value only counts
 * once init has run.
 */
package id.pelrerio.rohman;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether new downloads go to the audio cache (and cached files may be deleted): the boolean "enabled" of
 * the app's "CachePrefs" preferences, on unless set false. AudioCacheService calls init when it is created.
 */
public final class CachePrefs {
    private static SharedPreferences preferences;

    static void init(Context context) {
        preferences = context.getSharedPreferences("CachePrefs", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled() {
        // Before init the preferences are null, so the cache counts as enabled.
        return preferences == null || preferences.getBoolean("enabled", true);
    }
}
