/*
 * Callback for audio cache entries, given the entry's key and its new CacheItem.CacheStatus on
 * each change.
 */
package id.pelrerio.rohman;

/**
 * Told of each change of an audio cache entry, with the entry's status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
