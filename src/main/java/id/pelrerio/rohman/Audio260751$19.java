package id.pelrerio.rohman;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio260751$19 implements Runnable {
    final Audio260751 this$0;

    Audio260751$19(Audio260751 audio260751) {
        this.this$0 = audio260751;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
