package id.pelrerio.rohman;

/**
 * Fills the track info fields from fetched metadata, then shows dialog 2.
 */
final class Audio260751$17 implements TrackMetadataCallback {
    final Audio260751 this$0;
    final AudioItem val$item;

    Audio260751$17(Audio260751 audio260751, AudioItem audioItem) {
        this.this$0 = audio260751;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio260751.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata blanks artist, album and year instead of keeping the previous track's
        // values.
        if (trackMetadata == null) {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        } else {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        // The shoutcast field is always cleared for items.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio260751.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio260751.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
