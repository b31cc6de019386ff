/*
 * Marks one key as downloaded and saves the whole cache file on a worker. It uses the registered
 * in-memory map when there is one, so a save here does not overwrite entries only that map holds.
 */
package id.pelrerio.rohman;

import android.content.Intent;

import java.io.File;

/**
 * action.SET_DOWNLOADED: records KEY as downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME
 * (the one AudioCacheService registered, else the stored file, else a new map) and saves that file, in the
 * foreground; replies SAVED, CANCELLED or ERROR with KEY, PATH and the start intent's other extras.
 */
public class AudioCacheUpdater extends CacheWorker {
    public AudioCacheUpdater() {
        super("id.pelrerio.rohman.AudioCacheUpdater", true);
    }

    @Override
    String work(Intent intent) throws Exception {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(fileName);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            // Falls back to the stored file, then to an empty map, so the update still lands when
            // the service has no map loaded.
            map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
        }
        // Any other action changes nothing but still saves the map as it is.
        if ("id.pelrerio.rohman.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // The path is set before the two change notifications, so a listener that reads the
            // entry on either change already sees the new path.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        }
        map.save(file);
        return "SAVED";
    }
}
