/*
 * Callback through which a metadata lookup hands back its result.
 */
package id.pelrerio.rohman;

/**
 * Receives a track's metadata, or null when there is none.
 */
public interface TrackMetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
