/*
 * Runs each start request of a service as one job on a single background thread, in arrival order,
 * and reports each job's outcome as a local broadcast. Subclasses supply work. onStartCommand
 * counts the job and hands it to the executor. When the job ends, a post back to the main thread
 * uncounts it and stops the service once the count reaches zero.
 */
package id.pelrerio.rohman;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the audio cache's worker services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater): the job of each start intent runs in turn on one background thread, and its outcome
 * goes out as the local broadcast "<name>.broadcast.<OUTCOME>" carrying the start intent's extras (an
 * exception gives ERROR with ERROR_MESSAGE). The service stops once no job is left.
 */
abstract class CacheWorker extends Service {
    static final String EXTRA = "id.pelrerio.rohman.extra.";
    private final String name;
    private final boolean foreground;
    /**
     * One thread, so jobs never overlap and finish in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Jobs started but not yet finished. It is read and changed only on the main thread (in
     * onStartCommand and the posted decrement), so it needs no lock.
     */
    int jobs;
    /** Set when the service is destroyed: jobs not yet run answer CANCELLED. */
    volatile boolean destroyed;

    CacheWorker(String name, boolean foreground) {
        this.name = name;
        this.foreground = foreground;
    }

    /** Does the job on the background thread and returns its outcome, the broadcast to send. */
    abstract String work(Intent intent) throws Exception;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (foreground) {
            enterForeground();
        }
        jobs++;
        executor.execute(() -> {
            try {
                // Jobs still queued at destruction run anyway, because shutdown lets them, but
                // they skip work and answer CANCELLED.
                send(reply(destroyed ? "CANCELLED" : work(intent), intent));
            } catch (Exception e) {
                // A null message becomes the text "null", so ERROR_MESSAGE is always present.
                send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
            } finally {
                // Counting down on the main thread keeps jobs in step with the increments, and
                // stopSelf comes only after the last queued job ends.
                mainHandler.post(() -> {
                    if (--jobs == 0) {
                        stopSelf();
                    }
                });
            }
        });
        // Not sticky: the system does not restart a killed service with a null intent, so
        // onStartCommand always gets a real start request.
        return START_NOT_STICKY;
    }

    /** Enters the foreground, as a service started with startForegroundService must. */
    private void enterForeground() {
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.saving_audio_cache)).setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true).build());
    }

    Intent reply(String outcome, Intent start) {
        Intent reply = new Intent(name + ".broadcast." + outcome).addCategory(Intent.CATEGORY_DEFAULT);
        // Every outcome carries the start intent's extras, so a receiver can tell which request it
        // answers, for example by FROM_URI.
        return start.getExtras() != null ? reply.putExtras(start.getExtras()) : reply;
    }

    void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
