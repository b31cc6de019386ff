/*
 * Keeps, for each cache file name, a map from audio URLs to cache entries, and drives downloading,
 * deleting, loading and saving those entries by starting FileDownloader, FileDeleter,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater and reacting to their local broadcasts.
 * The map of currentFile is held in cacheMap, a static registry keyed by file name passes maps
 * between the service and its saves and loads, and setCurrentFile saves the old map before
 * switching. Status changes reported through statusListener stamp modifiedTime, and a matched
 * SAVED reply moves savedTime, so comparing the two decides whether saveIfChanged writes anything.
 * The service stays in the foreground while activeDownloads and pendingDownloads record unfinished
 * downloads; each finishing reply lowers the count and, at zero, saves and leaves the foreground.
 * onCreate must run before any broadcast, since it sets broadcastManager and registers the four
 * receivers.
 */
package id.pelrerio.rohman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Registry shared by every instance of the service, keyed by cache file name; it stays null
     * until the first registerCacheMap call with a non-empty name. A ConcurrentHashMap takes no
     * null keys or values, which is why registering a null map removes the entry instead.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Map of currentFile that all queries and downloads work on; it is null after onDestroy, so
     * the public accessors check it before use.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Stamped by statusListener on each status change and by completed loads; hasUnsavedChanges
     * compares it with savedTime.
     */
    private long modifiedTime;
    /**
     * Moved only by a matching SAVED reply from the saver, to the savingTime of that save; both
     * stamps start at 0, so a fresh service reports no unsaved changes.
     */
    private long savedTime;
    /** When the save in savingFile started; its SAVED reply marks the changes before it as saved. */
    private long savingTime;
    /**
     * URLs whose download was started here or reported as downloading and has not yet finished;
     * set back to null when emptied, so null and empty both mean none.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads holding the service in the foreground; every decrement is clamped, so it
     * never stays below 0.
     */
    private int activeDownloads;
    private String currentFile = "";
    /**
     * Name of a file to load once the save in progress replies; empty means none, and loadFile
     * clears it when it starts that load.
     */
    private String pendingFile = "";
    /**
     * Name of the file being loaded by AudioCacheLoader, or empty; a second load of the same name
     * is dropped while it is set, and loader replies are matched against it.
     */
    private String loadingFile;
    /**
     * Name of the file being saved, or empty; startSaving drops a repeat for the same name and the
     * saver receiver ignores replies for any other name.
     */
    private String savingFile;
    /**
     * Receives each status change after its broadcast, when not null.
     */
    private StatusListener externalListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheMap.DeleteListener mapListener;
    private StatusListener statusListener;

    /**
     * Both listeners are built here, before onCreate, so every map the service adopts later can be
     * given the same pair; the first cacheMap gets no status listener until onCreate attaches it.
     */
    public AudioCacheService() {
        super();

        // Turns a delete result from the map into a DELETED broadcast with key and path, or into
        // an ERROR broadcast whose message names the path.
        mapListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleteResult(String key, String path, boolean deleted) {
                if (deleted) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        cacheMap = new AudioCacheMap(mapListener);
        // The stamp comes first, so any status change counts as an unsaved change; then the change
        // is broadcast and forwarded to externalListener when one is set.
        statusListener = (key, value) -> {
            AudioCacheService.this.modifiedTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(key, value);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, value);
            }
        };
    }

    /**
     * Ignores a null or empty name. With a map it adds or replaces the entry for that name; with
     * null, as in registerCacheMap(name, null), it removes the entry.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<> ();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(fileName);
            }
        }

        return cacheMap;
    }

    /**
     * Saves currentFile only when a status change is newer than the last completed save; called
     * when the last download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();

            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Records the key "notfound_" plus the name in the service's private preferences, which
     * mergeAndDeleteFile reads to skip that file. apply updates the in-memory preferences at once
     * and writes to disk in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name or a null map. A request for the name already in
     * savingFile is dropped until a saver reply clears it; a request for another name replaces
     * savingFile, so the earlier save's reply no longer matches and is ignored.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFile)) {
                Intent saveServiceIntent = new Intent(this, AudioCacheSaver.class);

                // The saver gets only the file name in the intent, so the map must be in the
                // registry under that name before the saver starts.
                registerCacheMap(fileName, cacheMap);
                saveServiceIntent.putExtra("id.pelrerio.rohman.extra.FILENAME", fileName);

                savingFile = fileName;
                // Stamped before the save starts so changes made while it runs stay newer than
                // savedTime. Example: a change at 100, save starts at 150, a change at 170; SAVED
                // sets savedTime to 150, and 170 > 150 keeps the map unsaved.
                savingTime = System.currentTimeMillis();
                // ContextCompat calls startForegroundService on Android O and later and
                // startService on older systems.
                ContextCompat.startForegroundService(this, saveServiceIntent);
            }
        }
    }

    /**
     * With no registered map for the name, a fresh empty map with this service's status listener
     * becomes current, is registered and a load is started; the LOADED reply calls this method
     * again with cachePresent true. With a registered map, the service takes it over and attaches
     * its own listeners.
     */
    private void switchToFile(String fileName, boolean cachePresent) {
        AudioCacheMap fileMap = getCacheMap(fileName);

        if (fileMap == null) {
            // The old cacheMap is replaced here without a save; setCurrentFile saves it first when
            // there was a current file.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;

            registerCacheMap(fileName, cacheMap);

            loadFile(fileName);
        } else {
            fileMap.deleteListener = mapListener;
            fileMap.statusListener = statusListener;

            // Only when cachePresent is the map being replaced passed to mergeFrom of the
            // registered map, so entries recorded before the switch are kept; otherwise the
            // registered map is used as it is.
            if (cachePresent && cacheMap != null) {
                if (fileMap != cacheMap) {
                    fileMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = fileMap;
        }
        // currentFile changes in both branches, even while the load of a fresh map is still
        // running.
        currentFile = fileName;
    }

    /**
     * True only when a status change is newer than the last matched save. Example: modifiedTime
     * 500 and savedTime 400 give true; equal stamps give false.
     */
    private boolean hasUnsavedChanges() {
        return this.modifiedTime > this.savedTime;
    }

    /**
     * One builder is created lazily and reused, so each caller sets the content text and progress
     * it needs before build. The channel id "audio_cache" matches the channel created in onCreate
     * on Android O and later.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * fileName must not be null, since its length is read first; an empty name or a name equal to
     * currentFile does nothing. With no current file yet, the switch merges what the current map
     * already holds; otherwise the current map is registered and saved under its old name, and the
     * switch starts from the registered or a freshly loaded map. With cacheMap null, as after
     * onDestroy, the switch happens without a save.
     */
    public void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                // Registering before the save keeps the old map reachable under its name after
                // cacheMap moves on.
                registerCacheMap(currentFile, cacheMap);
                saveCacheFor(currentFile);
            }
            switchToFile(fileName, false);
        }
    }

    private void saveCacheFor(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Creates the set on first use; adding a URL already present changes nothing.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<> ();
        }
        pendingDownloads.add(url);
    }

    /**
     * False for a null URL or while no download is pending.
     */
    boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Plain download: no overwrite of an existing copy and no autoplay.
     */
    @Override
    public boolean downloadFile(String url) {
        return startDownload(url, false/*overwrite*/, false/*autoplay*/,null/*autoplayIntent*/);
    }

    /**
     * Returns true when the URL is already pending, when a cached copy still exists on disk, or
     * when a new download was started; false when there is no map, the URL is null or empty, or
     * caching is disabled. A pending URL returns at once, without touching the notification or the
     * counter.
     */
    @Override
    public boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean download = false;

        if (isPending(url)) {
            download = true;
        } else {
            // The same notification id is later updated by PROGRESS replies, which set the file
            // name and progress; here the text is cleared.
            Notification notification = buildNotification()
                    .setContentText("")
                    .build();

            // The counter and foreground state change before the checks below; a call that starts
            // no download undoes them at the end.
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null) {
                if (url != null && url.length() > 0) {
                    if (!overwrite) {
                        // With overwrite false, a cached entry whose file still exists is marked
                        // READY and reported as ALREADY_IN_CACHE; if the file is gone, the code
                        // falls through and downloads it again.
                        if (cacheMap.isCached(url)) {
                            String path = cacheMap.getPath(url);
                            File file = new File(path);

                            if (file.exists()) {
                                cacheMap.setStatus(url, CacheItem.CacheStatus.READY);

                                Intent intent = new Intent();

                                intent.setAction("id.pelrerio.rohman.AudioCache.broadcast.ALREADY_IN_CACHE");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("id.pelrerio.rohman.extra.FROM_URI", url);
                                intent.putExtra("id.pelrerio.rohman.extra.TO_PATH", path);
                                broadcastManager.sendBroadcast(intent);

                                download = true;
                            }
                        }
                    }
                    // CachePrefs.isEnabled gates only new downloads; the cached-copy answer above
                    // does not depend on it.
                    if (!download && CachePrefs.isEnabled()) {
                        cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);
                        // mkdirs creates any missing parent directories of the map's directory;
                        // its result is not used.
                        new File(cacheMap.getDirectory()).mkdirs();

                        // newPath picks the target path, which is stored in the entry before the
                        // downloader is told to write to it.
                        String path = cacheMap.newPath(url);

                        cacheMap.setPath(url, path);

                        download = true;
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("id.pelrerio.rohman.extra.FROM_URI", url);
                        downloadIntent.putExtra("id.pelrerio.rohman.extra.TO_PATH", cacheMap.getPath(url));
                        downloadIntent.putExtra("id.pelrerio.rohman.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("id.pelrerio.rohman.extra.AUTOPLAY", autoplay);
                        // The current file name tags the request, and FileDownloaderReceiver
                        // compares it with currentFile to decide whether the reply belongs to the
                        // current map or must go to AudioCacheUpdater.
                        downloadIntent.putExtra("id.pelrerio.rohman.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloadIntent.putExtra("id.pelrerio.rohman.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("id.pelrerio.rohman.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        downloadIntent.putExtra("id.pelrerio.rohman.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableTypes = new ArrayList<>();
                        // text/html is listed as unacceptable, so the downloader is told to reject
                        // a response of that type.
                        unacceptableTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("id.pelrerio.rohman.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                        startService(downloadIntent);
                        // Recorded as pending after the request is sent, so the check below keeps
                        // the count raised for this download.
                        addPending(url);
                    }
                }
            }
            // The count is lowered again only when no download is pending for the URL. Example:
            // from 0, a new download leaves it at 1 and the service in the foreground; a cached
            // hit drops it back to 0 and leaves the foreground; a cached hit while another
            // download runs takes it from 2 to 1 and stays in the foreground.
            if (!isPending(url) && --activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }

        return download;
    }

    /**
     * Returns true as soon as caching is enabled and the URL is cached, before the file is
     * actually removed; the outcome arrives later as a DELETED or ERROR broadcast. A cached entry
     * with an empty path returns true and changes nothing.
     */
    @Override
    public boolean deleteCachedFile(String url) {
        boolean deleted = false;

        if (cacheMap != null && url != null && url.length() > 0) {
            if (CachePrefs.isEnabled()) {
                if (cacheMap.isCached(url)) {
                    deleted = true;

                    String path = cacheMap.getPath(url);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);

                        if (file.exists()) {
                            // FileDeleter runs the deletion and reports through the callback; on
                            // success the entry is marked not downloaded and READY before DELETED
                            // is broadcast.
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cacheMap.setDownloaded(url, false);
                                        cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                                        AudioCacheService.this.broadcastDeleted(url, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            // The file is already gone, so only the entry is reset and no
                            // broadcast is sent.
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }

        return deleted;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the count and pending set change only when
     * the downloader's CANCELLED reply arrives.
     */
    @Override
    public void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(url);

            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("id.pelrerio.rohman.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("id.pelrerio.rohman.extra.FROM_URI", url);
                cancelIntent.putExtra("id.pelrerio.rohman.extra.TIMESTAMP", System.currentTimeMillis());
                // Tell FileDownloader which cache file this request belongs to.
                cancelIntent.putExtra("id.pelrerio.rohman.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Forwards to the current map; without one, as after onDestroy, this and the other setters
     * below do nothing and the queries return false.
     */
    @Override
    public void setStatus(String url, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public boolean hasEntry(String key) {
        boolean hasEntry = false;

        if (cacheMap != null) {
            hasEntry = cacheMap.hasEntry(key);
        }

        return hasEntry;
    }

    @Override
    public boolean isCached(String url) {
        boolean cached = false;

        if (cacheMap != null) {
            cached = cacheMap.isCached(url);
        }

        return cached;
    }

    /**
     * Returns an empty string when there is no current map; otherwise whatever the map holds for
     * the URL.
     */
    @Override
    public String getCachedPath(String url) {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getPath(url);
        }

        return path;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Ignores a null or empty name and a name whose load is already running. loadingFile is set
     * before the loader starts so its replies can be matched, and a matching pendingFile is
     * cleared because this load serves it.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent loadServiceIntent = new Intent(this, AudioCacheLoader.class);

                loadServiceIntent.putExtra("id.pelrerio.rohman.extra.FILENAME", fileName);

                loadingFile = fileName;
                startService(loadServiceIntent);

                if (fileName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Local broadcasts reach only receivers registered with LocalBroadcastManager in this process.
     * Since the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that category
     * to match it.
     */
    void broadcastDownloaded(String url, String path) {
        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction("id.pelrerio.rohman.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("id.pelrerio.rohman.extra.FROM_URI", url);
        downloadedIntent.putExtra("id.pelrerio.rohman.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * status must not be null, since its name is sent as the STATUS extra alongside the key in
     * FILE.
     */
    private void broadcastStatus(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();

        intent.setAction("id.pelrerio.rohman.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pelrerio.rohman.extra.STATUS", status.name());
        intent.putExtra("id.pelrerio.rohman.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String url, String path) {
        Intent deletedIntent = new Intent();

        deletedIntent.setAction("id.pelrerio.rohman.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("id.pelrerio.rohman.extra.FROM_URI", url);
        deletedIntent.putExtra("id.pelrerio.rohman.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * The FILE extra carries the key or file name the error is about, and ERROR_MESSAGE the text.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("id.pelrerio.rohman.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pelrerio.rohman.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("id.pelrerio.rohman.extra.FILE", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must not be null. Asks the loader to load another cache file with MERGE_AND_DELETE
     * set, so that the loaded entries and the current map end up in one map and that file is
     * removed; a file earlier marked not found and the current file are skipped. loadingFile is
     * left alone, so this load neither blocks nor replaces a regular one.
     */
    @Override
    public void mergeAndDeleteFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;

            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFile)) {
                Intent loadServiceIntent = new Intent(this, AudioCacheLoader.class);

                loadServiceIntent.putExtra("id.pelrerio.rohman.extra.FILENAME", fileName);
                loadServiceIntent.putExtra("id.pelrerio.rohman.extra.MERGE_AND_DELETE", true);
                startService(loadServiceIntent);
            }
        }
    }

    void broadcastLoaded(String key) {
        Intent intent = new Intent();

        intent.setAction("id.pelrerio.rohman.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pelrerio.rohman.extra.FILENAME", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("id.pelrerio.rohman.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pelrerio.rohman.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String key) {
        Intent intent = new Intent();

        intent.setAction("id.pelrerio.rohman.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pelrerio.rohman.extra.FILENAME", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // broadcastManager is set here, and every broadcast helper needs it, so none may run
        // before onCreate. Each receiver is registered once, guarded by its null check.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        CachePrefs.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create notification channel on suitable systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with lights, vibration, badge and lockscreen display off, keeps the
            // ongoing download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
        // The map from the constructor, or a fresh one when none is held or the EMPTY_MAP sentinel
        // is, gets statusListener here, so its status changes stamp modifiedTime from now on.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pelrerio.rohman.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("id.pelrerio.rohman.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.pelrerio.rohman.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.pelrerio.rohman.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.pelrerio.rohman.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pelrerio.rohman.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("id.pelrerio.rohman.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.pelrerio.rohman.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // No save or load is in flight at creation, so both names start empty.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pelrerio.rohman.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("id.pelrerio.rohman.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.pelrerio.rohman.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.pelrerio.rohman.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pelrerio.rohman.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("id.pelrerio.rohman.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.pelrerio.rohman.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Receivers go first, so replies arriving during teardown are not handled. savingFile is
        // cleared before saveIfChanged, so the final save is not dropped as a repeat of a save
        // still in flight.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save has to start before cacheMap is set to null, because startSaving needs the map
        // and registers it under currentFile before starting the saver.
        saveIfChanged();
        // Detaching the listeners stops the map, which can remain in the registry, from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must not be null, since the action is compared right away. START
     * and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY tells the system not
     * to recreate the service after it is killed unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("id.pelrerio.rohman.AudioCache.action.START")) {
        } else if (action.equals("id.pelrerio.rohman.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("id.pelrerio.rohman.extra.FILENAME");

            // A missing or empty name falls back to currentFile; if both are empty, startSaving
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                fileName = currentFile;
            }

            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges; without it the save
            // is requested regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("id.pelrerio.rohman.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFor(fileName);
            }
        } else if (action.equals("id.pelrerio.rohman.AudioCache.action.LOAD_CACHE")) {
            // Without a file name, load the cache of the current file.
            String fileName = intent.getStringExtra("id.pelrerio.rohman.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                fileName = currentFile;
            }
            loadFile(fileName);
        } else if (action.equals("id.pelrerio.rohman.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("id.pelrerio.rohman.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto the arguments of startDownload; missing booleans
            // default to false.
            String fromUri = intent.getStringExtra("id.pelrerio.rohman.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("id.pelrerio.rohman.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("id.pelrerio.rohman.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("id.pelrerio.rohman.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("id.pelrerio.rohman.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("id.pelrerio.rohman.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles FileDownloader replies. A reply is taken for the current map when it is tagged with
     * currentFile or when its URL has an entry in the current map; other replies are ignored,
     * except that a DOWNLOADED reply for another file is passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("id.pelrerio.rohman.extra.AUDIO_CACHE_FILENAME");
            // A reply without a file name never counts as current, so it is accepted only through
            // the entry check.
            boolean isCurrentFile = (fileName != null && fileName.equals(AudioCacheService.this.currentFile));

            if ("id.pelrerio.rohman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("id.pelrerio.rohman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean accept = isCurrentFile || cacheMap.hasEntry(fromUri);

                    if (accept) {
                        String toPath = intent.getStringExtra("id.pelrerio.rohman.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // Marking it pending here makes the later finishing reply lower
                        // activeDownloads.
                        addPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("id.pelrerio.rohman.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("id.pelrerio.rohman.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("id.pelrerio.rohman.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("id.pelrerio.rohman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("id.pelrerio.rohman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean accept = isCurrentFile || cacheMap.hasEntry(fromUri);

                    if (accept) {
                        String toPath = intent.getStringExtra("id.pelrerio.rohman.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("id.pelrerio.rohman.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent throws CanceledException, which is caught
                            // so the rest of the reply is still handled.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("id.pelrerio.rohman.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the URL leaves the pending set, since isPending would be
                        // false afterwards.
                        boolean decrement = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED goes out before the count drops, so listeners hear of the
                        // file before a possible save and the end of the foreground state.
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // When the last download ends, the map is saved if changed, then
                                // the notification goes with stopForeground(true).
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the reply was accepted, so a URL that has an entry in
                    // the current map but is tagged with another file is recorded both here and by
                    // the updater in that file.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("id.pelrerio.rohman.extra.TO_PATH");

                        // Download belongs to another cache file: let the updater record it there.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            // Kick off an updater service
                            Intent updaterServiceIntent = new Intent("id.pelrerio.rohman.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All extras of the reply, including AUTOPLAY and AUTOPLAY_INTENT
                                // when present, are copied before the file, key and path are set
                                // under the updater's names.
                                updaterServiceIntent.putExtras(intent.getExtras());
                            }

                            updaterServiceIntent.putExtra("id.pelrerio.rohman.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterServiceIntent.putExtra("id.pelrerio.rohman.extra.KEY", fromUri);
                            updaterServiceIntent.putExtra("id.pelrerio.rohman.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterServiceIntent);
                        }
                    }
                }
            }

            if ("id.pelrerio.rohman.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("id.pelrerio.rohman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean accept = isCurrentFile || cacheMap.hasEntry(fromUri);

                    if (accept) {
                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("id.pelrerio.rohman.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("id.pelrerio.rohman.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("id.pelrerio.rohman.extra.TO_PATH");
                        String fileNameLabel = "";

                        // The label is the text after the last '/' or, failing that, the last '\';
                        // a path without either stays whole. Example: /data/audio/a.mp3 gives
                        // a.mp3.
                        if (filePath != null) {
                            fileNameLabel = filePath;

                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileNameLabel = filePath.substring(pos + 1);
                            }
                        }

                        // Both counts are cast to int, so sizes above Integer.MAX_VALUE bytes
                        // wrap. The notification keeps the id used by startForeground, so it
                        // updates that same notification.
                        Notification notification = buildNotification()
                                .setContentText(fileNameLabel)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("id.pelrerio.rohman.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("id.pelrerio.rohman.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean accept = isCurrentFile || cacheMap.hasEntry(fromUri);

                    if (accept) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // As for DOWNLOADED, only a current-file reply or a pending URL lowers the
                        // count, and reaching zero saves if changed and leaves the foreground.
                        boolean decrement = isCurrentFile || isPending(fromUri);
                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("id.pelrerio.rohman.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("id.pelrerio.rohman.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean accept = isCurrentFile || AudioCacheService.this.cacheMap.hasEntry(fromUri);

                    if (accept) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("id.pelrerio.rohman.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out in the FILE extra of ERROR;
                        // without one, broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("id.pelrerio.rohman.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("id.pelrerio.rohman.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean decrement = isCurrentFile || isPending(fromUri);
                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, each only when its FILENAME equals savingFile, so a reply
     * for an earlier, replaced save is ignored. Every matched reply clears savingFile and starts
     * the load of pendingFile if one waits.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pelrerio.rohman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("id.pelrerio.rohman.extra.FILENAME");

                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    // Marks every change stamped before the save started as saved; later ones
                    // may not be in the file.
                    savedTime = savingTime;
                    // Tell listeners that the cache was saved.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("id.pelrerio.rohman.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("id.pelrerio.rohman.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared before loadFile, so a later save of the same file is no longer
                    // dropped as a repeat.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);

                        pendingFile = "";
                    }
                }
            }

            if ("id.pelrerio.rohman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("id.pelrerio.rohman.extra.FILENAME");

                // CANCELLED leaves savedTime as it was, so the changes still count as unsaved and
                // the next saveIfChanged tries again.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    broadcastCancelled(fileName);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);

                        pendingFile = "";
                    }
                }
            }

            if ("id.pelrerio.rohman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("id.pelrerio.rohman.extra.FILENAME");

                // ERROR also leaves savedTime unchanged, so the changes stay unsaved.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);

                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. In LOADED, FILE_NOT_FOUND and ERROR, replies with
     * MERGE_AND_DELETE belong to mergeAndDeleteFile and are handled apart from regular loads,
     * which are matched against currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pelrerio.rohman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("id.pelrerio.rohman.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("id.pelrerio.rohman.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // The map registered under the loaded name is used; without one the
                            // reply changes nothing.
                            AudioCacheMap loadedMap = getCacheMap(fileName);

                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = mapListener;
                                    loadedMap.statusListener = statusListener;
                                    // The current map is passed to mergeFrom of the loaded map,
                                    // which then becomes current and is registered under
                                    // currentFile; with no current file, registerCacheMap ignores
                                    // the empty name.
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = loadedMap;

                                    registerCacheMap(currentFile, cacheMap);
                                }

                                // getFileStreamPath names the file in the app's private files
                                // directory; it is deleted in the background and the result is not
                                // used.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });

                                    deleter.execute(path);
                                }

                                // Marking it not found keeps later mergeAndDeleteFile calls from
                                // loading this name again, and removing it from the registry drops
                                // the old map under that name.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                // Stamped so the merged map counts as unsaved and the next
                                // saveIfChanged writes it under currentFile.
                                modifiedTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFile) || currentFile.length() == 0) {
                        // A load for a file that is no longer current is ignored here; with no
                        // current file yet, the loaded file becomes current.
                        // switchToFile picks up the registered map and merges entries recorded
                        // while loading into it.
                        switchToFile(fileName, true);

                        // This load has served any pending request for the same file.
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // Stamped because the merge may have changed the map, so the next
                        // saveIfChanged writes it back.
                        modifiedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        // The file is no longer current, but its load is over.
                        loadingFile = "";
                    }
                }
            }

            if ("id.pelrerio.rohman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("id.pelrerio.rohman.extra.FILENAME");

                // Only the load in flight is reported as cancelled; other cancels are ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }
            }

            if ("id.pelrerio.rohman.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("id.pelrerio.rohman.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("id.pelrerio.rohman.extra.MERGE_AND_DELETE", false);

                // A merge source that does not exist is marked so it is not requested again; only
                // a regular load in flight reports an error.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            }

            if ("id.pelrerio.rohman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("id.pelrerio.rohman.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("id.pelrerio.rohman.extra.MERGE_AND_DELETE", false);

                // Errors of merge loads are not reported.
                if (!merge && fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in a cache file other than the
     * current one; they are matched by the KEY extra against pendingDownloads and never change the
     * current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pelrerio.rohman.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("id.pelrerio.rohman.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("id.pelrerio.rohman.extra.PATH");

                    // The AUTOPLAY extras come back in the reply because FileDownloaderReceiver
                    // copied the download reply's extras into the updater request.
                    boolean autoplay = intent.getBooleanExtra("id.pelrerio.rohman.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("id.pelrerio.rohman.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Decided before the URL is removed from the pending set. DOWNLOADED is
                    // broadcast even for a URL that was not pending, but only a pending one lowers
                    // the count.
                    boolean decrement = AudioCacheService.this.isPending(fromUri);

                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrement) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("id.pelrerio.rohman.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("id.pelrerio.rohman.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    // Only a pending URL is handled; reaching zero ends as for a finished
                    // download, with a save if changed and leaving the foreground.
                    boolean accept = AudioCacheService.this.isPending(fromUri);

                    if (accept) {
                        boolean decrement = AudioCacheService.this.isPending(fromUri);
                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("id.pelrerio.rohman.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("id.pelrerio.rohman.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    // Same handling as CANCELLED: no broadcast, only the pending set and the count
                    // change.
                    boolean accept = AudioCacheService.this.isPending(fromUri);

                    if (accept) {
                        boolean decrement = AudioCacheService.this.isPending(fromUri);
                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
