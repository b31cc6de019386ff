/*
 * Empties and hides the ad layout; restarting does nothing.
 */
package id.pelrerio.rohman;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt: it leaves the ad space empty.
 */
public final class AdHelper {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
