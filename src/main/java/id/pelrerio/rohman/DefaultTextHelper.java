/*
 * Gives the app name's string resource id and turns a resource id into its text; the two are used
 * as a pair.
 */
package id.pelrerio.rohman;

import android.content.Context;

/**
 * The text shared or shown when no track is named: the app's name.
 */
public final class DefaultTextHelper {
    public static int getDefaultTextId(Context context) {
        return R.string.app_name;
    }

    public static String getDefaultText(Context context, int textId) {
        return context.getString(textId);
    }
}
