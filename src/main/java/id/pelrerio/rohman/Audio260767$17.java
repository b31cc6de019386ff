package id.pelrerio.rohman;

/**
 * Fills the track info fields from fetched metadata, then shows the track info dialog.
 */
final class Audio260767$17 implements TrackMetadataCallback {
    final Audio260767 screen;
    final AudioItem item;

    Audio260767$17(Audio260767 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // The progress dialog is removed before the fields are filled and the track info dialog is
        // shown.
        this.screen.removeDialog(Audio260767.GETTING_TRACK_INFO_DIALOG);
        Audio260767.clearLookupTask(this.screen);
        this.screen.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year instead of keeping the previous track's
        // values.
        if (trackMetadata == null) {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
        } else {
            this.screen.trackInfoArtist = trackMetadata.artist;
            this.screen.trackInfoAlbum = trackMetadata.album;
            this.screen.trackInfoYear = trackMetadata.year;
        }
        // The shoutcast field is always cleared for items.
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        Audio260767.resetTrackInfoScroll(this.screen);
        this.screen.trackInfoShowing = true;
        Audio260767.clearPendingItem(this.screen);
        this.screen.showDialog(Audio260767.TRACK_INFO_DIALOG);
    }
}
