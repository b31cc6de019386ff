package id.pelrerio.rohman;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast when track info cannot be fetched.
 */
final class Audio260751$19 implements Runnable {
    final Audio260751 screen;

    Audio260751$19(Audio260751 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(Audio260751.DLG_GET_TRACK_INFO);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
