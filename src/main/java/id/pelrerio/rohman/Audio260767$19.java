package id.pelrerio.rohman;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast when track info cannot be fetched.
 */
final class Audio260767$19 implements Runnable {
    final Audio260767 screen;

    Audio260767$19(Audio260767 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(Audio260767.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
