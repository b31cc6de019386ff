/*
 * Holds one audio cache entry as plain public fields that other code reads and sets directly;
 * empty gives a new, separate entry on each call, so callers may change it freely.
 */
package id.pelrerio.rohman;

/**
 * One entry of the audio cache: where the track's download lives, whether it is complete, its status and
 * the playback progress kept for it.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public String localPath = "";
    public int progress;

    /** A fresh entry: not downloaded, status NONE, no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
