/*
 * Declares only the callback interface that receives a stream's listener stats and path changes.
 */
package id.pelrerio.rohman;

/**
 * Holds the callback through which listener stats of a stream are handed back.
 */
public final class ListenerStatsFetcher {

    public interface PlaylistListener {
        void onTrackLoaded(ListenerStats stats);

        void onPathChanged(String url, int error);
    }
}
