/*
 * Lets a bound screen drive the audio cache through one interface instead of a concrete service
 * class. Downloads, deletes and status changes take a track URL, while lookups and progress take a
 * key.
 */
package id.pelrerio.rohman;

import android.app.PendingIntent;

/**
 * The calls a bound screen makes on the audio cache (AudioCacheService implements them).
 */
public interface AudioCacheControl {
    boolean downloadFile(String url);

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String url);

    void cancelDownload(String url);

    void setStatus(String url, CacheItem.CacheStatus status);

    CacheItem getCacheItem(String key);

    boolean hasEntry(String key);

    boolean isCached(String url);

    String getCachedPath(String url);

    void setDownloaded(String url, boolean downloaded);

    void setProgress(String key, int progress);

    void mergeAndDeleteFile(String fileName);
}
