/*
 * Writes a map the service already holds in memory to its private file on a worker. It never
 * creates a map, so saving needs a map registered under that name first.
 */
package id.pelrerio.rohman;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app's private file of that name, in
 * the foreground; replies SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super("id.pelrerio.rohman.AudioCacheSaver", true);
    }

    @Override
    String work(Intent intent) throws Exception {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            // No registered map means no data to write. Throwing ends the work instead of writing
            // an empty file over the stored one.
            throw new IOException("No cache map named " + fileName);
        }
        map.save(getFileStreamPath(fileName));
        return "SAVED";
    }
}
