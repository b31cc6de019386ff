package id.pelrerio.rohman;

/**
 * Shows track info with only the item's title and description; all other fields are blanked.
 */
final class Audio260767$18 implements Runnable {
    final Audio260767 this$0;
    final AudioItem val$item;

    Audio260767$18(Audio260767 audio260767, AudioItem audioItem) {
        this.this$0 = audio260767;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio260767.access$5300(this.this$0);
        // Unlike the metadata callback, access$5500 runs here before the fields are set and the
        // flag is raised.
        Audio260767.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio260767.access$5100(this.this$0);
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
