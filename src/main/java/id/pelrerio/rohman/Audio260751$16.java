/*
 * Passes listener-stats fetch results for one stored item to the Audio260751 screen: loaded stats
 * go to showTrackInfo, and path changes with error -3 or -1 record the url on the screen.
 */
package id.pelrerio.rohman;

final class Audio260751$16 implements ListenerStatsFetcher.PlaylistListener {
    final Audio260751 screen;
    final AudioItem item;

    Audio260751$16(Audio260751 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ListenerStats listenerStats) {
        Audio260751.showTrackInfo(this.screen, this.item, listenerStats);
    }

    @Override
    public final void onPathChanged(String url, int error) {
        if (error == -3 || error == -1) {
            this.screen.lastBadHtml = url;
        }
    }
}
