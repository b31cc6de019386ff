/*
 * Shows the track info dialog for one item without fetched metadata: it drops the progress dialog
 * and lookup task, takes title and description from the item, blanks artist, album, year and
 * shoutcast fields, resets the scroll, raises trackInfoShowing and then shows the track info
 * dialog.
 */
package id.pelrerio.rohman;

final class Audio260767$18 implements Runnable {
    final Audio260767 screen;
    final AudioItem item;

    Audio260767$18(Audio260767 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(Audio260767.GETTING_TRACK_INFO_DIALOG);
        Audio260767.clearLookupTask(this.screen);
        // Unlike the metadata callback, clearPendingItem runs here before the fields are set and
        // the flag is raised.
        Audio260767.clearPendingItem(this.screen);
        this.screen.trackInfoTitle = this.item.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        Audio260767.resetTrackInfoScroll(this.screen);
        this.screen.trackInfoShowing = true;
        this.screen.showDialog(Audio260767.TRACK_INFO_DIALOG);
    }
}
