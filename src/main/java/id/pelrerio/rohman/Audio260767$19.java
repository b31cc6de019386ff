package id.pelrerio.rohman;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio260767$19 implements Runnable {
    final Audio260767 this$0;

    Audio260767$19(Audio260767 audio260767) {
        this.this$0 = audio260767;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
