package id.pelrerio.rohman;

/**
 * Playlist listener bound to one item. Loaded stats are passed to the activity together with that
 * item.
 */
final class Audio260751$16 implements ListenerStatsFetcher.PlaylistListener {
    final Audio260751 this$0;
    final AudioItem val$item;

    Audio260751$16(Audio260751 audio260751, AudioItem audioItem) {
        this.this$0 = audio260751;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackLoaded(ListenerStats listenerStats) {
        Audio260751.access$3300(this.this$0, this.val$item, listenerStats);
    }

    @Override
    public final void onPathChanged(String url, int error) {
        // Only codes -3 and -1 record the URL; every other code leaves lastHtml unchanged.
        if (error == -3 || error == -1) {
            this.this$0.lastHtml = url;
        }
    }
}
