/*
 * Loads a saved cache map on a worker and makes it available to the service under its file name. A
 * missing file is answered without registering anything. A read or format failure from
 * AudioCacheMap.load leaves work by throwing.
 */
package id.pelrerio.rohman;

import android.content.Intent;

import java.io.File;

/**
 * Reads the cache file named by FILENAME from the app's private files and registers its map with
 * AudioCacheService.registerCacheMap; replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super("id.pelrerio.rohman.AudioCacheLoader", false);
    }

    @Override
    String work(Intent intent) throws Exception {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(fileName);
        // No file yet, as on first run, is reported as a separate outcome rather than an error.
        if (!file.exists()) {
            return "FILE_NOT_FOUND";
        }
        AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(file));
        return "LOADED";
    }
}
