package id.pelrerio.rohman;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app's private file of that name, in
 * the foreground; replies SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super("id.pelrerio.rohman.AudioCacheSaver");
    }

    /** Enters the foreground, as a service started with startForegroundService must. */
    static void startForeground(CacheWorker service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.saving_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String work(Intent intent) throws Exception {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            throw new IOException("No cache map named " + fileName);
        }
        map.save(getFileStreamPath(fileName));
        return "SAVED";
    }
}
