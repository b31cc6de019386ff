/*
 * Holds CacheItem records per URL in a concurrent map, so the service, workers and screens can
 * read and change them from different threads. Setters create an entry on first use and notify
 * statusListener only when a value really changes. newPath picks a free file name in the audio
 * directory. save and load move the whole map through a private file in one fixed field order.
 */
package id.pelrerio.rohman;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by track URL. Each change of an entry is told to statusListener.
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read and write it as the app's private file of a
 * cache file name: an int count, then per entry key, path (UTF), downloaded, status name (UTF), progress.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean ok);
    }

    /**
     * A shared map with no delete listener, for callers that need a map but hold none.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by the threads that change entries.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * ConcurrentHashMap takes no null keys, so the setters, which go through entry, need a
     * non-null key. hasEntry and getItem check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        // A key with no entry reads as not downloaded, through the empty item.
        return getItem(key).downloaded;
    }

    /** The entry of that key, or a fresh empty one when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The local path of the key's download, or the key itself while it has none (a path stands for itself). */
    public String getPath(String key) {
        String path = getItem(key).localPath;
        return path.isEmpty() ? key : path;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setPath(String key, String path) {
        // Unlike the other setters, this never notifies statusListener.
        entry(key).localPath = path;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = entry(key);
        // Setting the status it already has does nothing, so listeners hear only real changes. The
        // same holds in setDownloaded and setProgress.
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = entry(key);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(key, item);
        }
    }

    public void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    /** Takes in the other map's entries; where both hold a key, the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        // The same CacheItem objects then sit in both maps, so a later change through either map
        // shows in the other.
        items.putAll(other.items);
    }

    /** The cache directory: the app's external files folder "audio". */
    public String getDirectory() {
        // Built from the external storage root, not from a Context, so it needs no Context.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + BuildConfig.APPLICATION_ID + "/files/audio").getPath();
    }

    /**
     * A path in the cache directory for the key's download, named after the URL's last path segment
     * (characters other than letters, digits, '.', '-' and '_' become '_'), with "_1", "_2"... before the
     * extension while a file or another entry already has that path.
     */
    public String newPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Java's \w here is ASCII letters, digits and '_'. Example: "a b.mp3" becomes "a_b.mp3". A
        // URL with no last segment gets the name "audio".
        name = (name == null || name.isEmpty() ? "audio" : name).replaceAll("[^\\w.-]", "_");
        // A dot only counts as the extension start past position 0. For ".cache" the dot is the
        // first character, so numbers go at the end: ".cache_1".
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File file = new File(getDirectory(), name);
        // Example: with "a_b.mp3" taken, the loop tries "a_b_1.mp3", then "a_b_2.mp3", until
        // neither a file nor another entry uses the path.
        for (int n = 1; file.exists() || isTaken(file.getPath(), key); n++) {
            file = new File(getDirectory(), name.substring(0, dot) + "_" + n + name.substring(dot));
        }
        return file.getPath();
    }

    private boolean isTaken(String path, String key) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            // The key's own entry is skipped, so asking again for the same key may return the path
            // it already holds.
            if (!e.getKey().equals(key) && path.equals(e.getValue().localPath)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem entry(String key) {
        // Creates and stores the empty entry on first use, so later setters change the stored item
        // and not a throwaway.
        return items.computeIfAbsent(key, k -> CacheItem.empty());
    }

    private void changed(String key, CacheItem item) {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call cannot cause a null call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.status);
        }
    }

    /** Writes the entries to file, through a temporary file that then takes its place. */
    void save(File file) throws IOException {
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        // A snapshot, so the count written first always matches the entries written after it, even
        // while other threads change the map.
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            // The field order here must stay the same as in load, or stored files stop reading
            // back.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries) {
                CacheItem item = e.getValue();
                // writeUTF throws once a string encodes to more than 65535 bytes, which ends the
                // save with an IOException.
                out.writeUTF(e.getKey());
                out.writeUTF(item.localPath);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        // The temp file is in the same folder, so the rename replaces the old file in one step. A
        // reader never sees a half-written file.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    static AudioCacheMap load(File file) throws IOException {
        // A loaded map has no delete listener. Callers that need one must set it.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A file cut short throws EOFException. A zero or negative count gives an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                // A key that appears twice in the file reuses the same item, so its last record
                // wins.
                CacheItem item = map.entry(in.readUTF());
                item.localPath = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // not an IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        return map;
    }
}
