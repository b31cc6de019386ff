/*
 * Shows the track info dialog for one item without fetched metadata: it drops the progress dialog
 * and lookup task, takes title and description from the item, blanks artist, album, year and
 * shoutcast fields, resets the scroll, raises showingTrackInfo and then shows the dialog.
 */
package id.pelrerio.rohman;

final class Audio260751$18 implements Runnable {
    final Audio260751 screen;
    final AudioItem item;

    Audio260751$18(Audio260751 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(Audio260751.DLG_GET_TRACK_INFO);
        Audio260751.clearLookupTask(this.screen);
        // Unlike the metadata callback, clearPendingItem runs here before the fields are set and
        // the flag is raised.
        Audio260751.clearPendingItem(this.screen);
        this.screen.trackInfoTitle = this.item.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        Audio260751.resetTrackInfoScroll(this.screen);
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(Audio260751.DLG_TRACK_INFO);
    }
}
