/*
 * Registers itself with LocalBroadcastManager when it is constructed and never unregisters, so
 * each instance keeps collecting for the rest of the test. take() reports what has arrived and
 * empties the list, so each call sees only the broadcasts since the one before.
 */
package id.pelrerio.rohman;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Test helper: collects the local broadcasts of the given actions (category DEFAULT). */
class Seen extends BroadcastReceiver {
    private static final String STATE = "id.pelrerio.rohman.extra.STATE";
    final List<Intent> intents = new ArrayList<>();

    Seen(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(prefix + action);
        // Broadcasts without the DEFAULT category do not match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /** The actions seen so far, without their prefix, and forgets them. */
    String take() {
        // Local broadcasts are delivered through the main looper, so idling it first makes sure
        // pending ones are counted.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder names = new StringBuilder();
        // Each action is cut to the part after its last dot, followed by :STATE when that extra is
        // present, and the entries are joined by single spaces.
        for (Intent i : intents) names.append(names.length() > 0 ? " " : "").append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1))
                .append(i.hasExtra(STATE) ? ":" + i.getStringExtra(STATE) : "");
        intents.clear();
        return names.toString();
    }
}
