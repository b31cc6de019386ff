/*
 * Keeps an ordered track list with a current index, and walks it in a sequential or shuffled play
 * order under a repeat mode. PlaylistExpander collects tracks from parallel resource arrays,
 * fetching and parsing server .m3u or .pls lists in expand; build then turns them into a Playlist.
 * PlaylistFile writes a Playlist as JSON with save, and reads it back with load followed by
 * toPlaylist. Both build and toPlaylist record each playlist id's owner screen in OWNERS, so a
 * later copy without an owner gets it back. checkConsistency drops owners whose class no longer
 * loads.
 */
package id.pelrerio.rohman;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered list of tracks with a current index, a play order (sequential or shuffled) and a
 * repeat mode.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum UpdateMode { AUTOMATIC }
    /** MANUAL: the user asked for the next track, so it always moves (wrapping). AUTOMATIC: a
     * track ended, so the repeat mode decides. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The screen that built each playlist id, so a playlist rebuilt under that id (expanded,
     * loaded) still names the screen its notification opens. */
    private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();

    public String id, name, description, author, imageUrl, category, ownerClassName;
    /** The assets folder the asset tracks are in ("" for the top). */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Filled only by build and toPlaylist, and nothing here removes or reorders tracks, so an
     * index keeps naming the same track.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order (track indices); null until shuffled. */
    private List<Integer> order;
    /**
     * -1 means no current track. setCurrentIndex, next and previous only ever store -1 or a valid
     * index.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from matching a query for index -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** The same playlist (same id), maybe another version of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id count as the same one.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isIdentical(Object other) {
        // Name, modes and current index are not compared, only id, size and each pair of tracks by
        // isSameAs.
        if (other == this) return true;
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) return false;
        Playlist p = (Playlist) other;
        if (p.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(p.items.get(i))) return false;
        }
        return true;
    }

    /** Both play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Getting the order can shuffle either playlist as a side effect, when it is in SHUFFLE
        // mode with no order or a stale one.
        return other != null && playOrder().equals(other.playOrder());
    }

    /** A new random play order; the current track comes first in it. */
    public void shuffle() {
        // Example with four tracks and current index 2: a shuffle of [3,0,2,1] loses the value 2
        // (Integer.valueOf removes by value, not by position), which is then put in front, giving
        // [2,3,0,1].
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        // A missing order, or one sized for another track count, is rebuilt. SHUFFLE returns the
        // live list, while SEQUENTIAL builds a fresh 0..n-1 list on each call.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != items.size())) shuffle();
        if (shuffleMode == ShuffleMode.SHUFFLE) return order;
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequence.add(i);
        return sequence;
    }

    /**
     * Moves to the next track in play order. A track that ended (AUTOMATIC) repeats under
     * ONE_TRACK, and after the last track wraps only under ALL_TRACKS.
     * @return false when there is no track to play next
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) return false;
        // ONE_TRACK holds only a track that ended. A manual next still moves on, and with no
        // current track the order is walked normally.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
        List<Integer> o = playOrder();
        // With no current track, indexOf gives -1, so play starts at the first entry of the order.
        // Example: in order [2,3,0,1] at track 1, position becomes 4, past the end. A track that
        // ended under OFF stops there; a manual next or ALL_TRACKS wraps to track 2.
        int position = o.indexOf(currentIndex) + 1;
        if (position >= o.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = o.get(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> o = playOrder();
        int position = o.indexOf(currentIndex) - 1;
        // Repeat mode is ignored here. From the first entry, or with no current track (-1 gives
        // -2), it goes to the last entry of the order.
        currentIndex = o.get(position < 0 ? o.size() - 1 : position);
        return true;
    }

    /** Whether the track lists name a list on a server, which must be fetched to know its tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Tells a caller whether expand, with its network fetches, is needed or addTracks is
        // enough. A PLAYLIST type word or a remote .m3u or .pls file gives true.
        Resources res = context.getResources();
        for (String type : res.getStringArray(typesRes)) {
            if (AudioItem.Type.fromWord(type) == AudioItem.Type.PLAYLIST) return true;
        }
        for (String file : res.getStringArray(filesRes)) {
            if (isListFile(file)) return true;
        }
        return false;
    }

    private static boolean isListFile(String uri) {
        String lower = uri.toLowerCase();
        return lower.startsWith("http") && (lower.endsWith(".m3u") || lower.endsWith(".pls"));
    }

    /** Drops the owner screens that are no longer classes of the app. */
    public static void checkConsistency() {
        // Removing through the values iterator drops the whole id entry when its class name fails
        // Class.forName.
        for (Iterator<String> it = OWNERS.values().iterator(); it.hasNext(); ) {
            try {
                Class.forName(it.next());
            } catch (ClassNotFoundException e) {
                it.remove();
            }
        }
    }

    /** Builds a playlist from track lists; a list on a server (.m3u, .pls) becomes its tracks. */
    public static class PlaylistExpander {
        /**
         * Counts bytes read: a body over 64 KiB is taken as no playlist and fails.
         */
        private static final int MAX_LIST_CHARS = 65536;
        public String id, name, description, author, imageUrl, category, ownerClassName;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * READY until expand, RUNNING during it, then DONE, FAILED or CANCELLED. It is volatile so
         * that a cancel from another thread is seen by expand's loop and catch.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.READY;
        /**
         * Set only while fetch runs, so cancel has a live connection to cut.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            // No id; the app's label becomes the name.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks as the lists give them. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The four arrays are parallel, index i describing one track, and each must be at
            // least as long as files. No network is used and state is left as it is.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes), titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes), types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromWord(types[i])));
            }
            return this;
        }

        /** Adds the tracks, fetching each playlist entry and adding the tracks it lists instead. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistFile.LoaderState.RUNNING;
            // The loop ends at the first failed list or at a cancel. Tracks added before that are
            // kept, but build then returns null.
            for (int i = 0; i < files.length && state == PlaylistFile.LoaderState.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.fromWord(types[i]);
                if (type != AudioItem.Type.PLAYLIST && !isListFile(files[i])) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    // The list's URL is the base for relative entries, and the resource title and
                    // description fill in for entries that name none.
                    tracks.addAll(parse(new URL(files[i]), fetch(files[i]), titles[i], descriptions[i]));
                } catch (IOException | RuntimeException e) {
                    // a cancel cuts the connection, which fails the fetch
                    if (state == PlaylistFile.LoaderState.RUNNING) state = PlaylistFile.LoaderState.FAILED;
                }
            }
            // DONE only when no list failed and no cancel came.
            if (state == PlaylistFile.LoaderState.RUNNING) state = PlaylistFile.LoaderState.DONE;
            return this;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                // Only 200 is accepted; any other code, such as 204 or 404, fails the whole
                // expansion.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(url + ": " + c.getResponseCode());
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    if (out.size() > MAX_LIST_CHARS) throw new IOException(url + ": not a playlist");
                }
                // The body is decoded as UTF-8 whatever the server declares.
                return out.toString("UTF-8");
            } finally {
                // Cleared before disconnecting, so a later cancel does not touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** The tracks of an .m3u or .pls list; relative entries are resolved against the list's URL. */
        static List<AudioItem> parse(URL base, String text, String title, String description) throws IOException {
            // One pass serves both formats. In M3U, an "#EXTINF:length,title" line sets the length
            // and title for the next non-comment line, so "#EXTINF:-1,Live" followed by "live"
            // gives a stream titled Live. In PLS, the "[playlist]" line starts the map, and later
            // key=value lines are stored under lowercased keys (File1 becomes file1). A line with
            // = that comes before that header is read as an M3U entry.
            List<AudioItem> list = new ArrayList<>();
            Map<String, String> pls = new HashMap<>();
            String entryTitle = null;
            int length = 0;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.toUpperCase().startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The 8 skips "#EXTINF:". Without a comma, the whole rest is the length and
                    // there is no title.
                    length = toInt(line.substring(8, comma < 0 ? line.length() : comma));
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (eq > 0 && !pls.isEmpty() || line.equalsIgnoreCase("[playlist]")) {
                    pls.put(eq > 0 ? line.substring(0, eq).trim().toLowerCase() : "[playlist]", line.substring(eq + 1).trim());
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    list.add(track(base, line, entryTitle, length, title, description));
                    entryTitle = null;
                    length = 0;
                }
            }
            // Entries are read from file1 upward and stop at the first missing number, so file1,
            // file2 and file4 give two tracks.
            for (int n = 1; pls.containsKey("file" + n); n++) {
                list.add(track(base, pls.get("file" + n), pls.get("title" + n), toInt(pls.get("length" + n)), title, description));
            }
            return list;
        }

        /** A length of -1, or a path without a file extension, is a live stream. */
        private static AudioItem track(URL base, String entry, String entryTitle, int length, String title,
                                       String description) throws IOException {
            URL url = new URL(base, entry);
            String file = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
            AudioItem.Type type = length < 0 || !file.contains(".") ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
            return new AudioItem(url.toString(), TextUtils.isEmpty(entryTitle) ? title : entryTitle, description, type);
        }

        private static int toInt(String s) {
            try {
                // A missing value (null throws NullPointerException) or a non-number gives 0.
                // Since 0 is not negative, the file extension alone then decides the type.
                return Integer.parseInt(s.trim());
            } catch (RuntimeException e) {
                return 0;
            }
        }

        /** The playlist, or null when a list could not be fetched or the expander was cancelled. */
        public Playlist build() {
            // READY, meaning never expanded, still builds, so addTracks alone is enough.
            if (state == PlaylistFile.LoaderState.FAILED || state == PlaylistFile.LoaderState.CANCELLED) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Example: building id "fav" with owner "MainActivity" stores the pair. A later
            // expander or file with id "fav" and no owner then gets "MainActivity".
            if (id != null && ownerClassName != null) OWNERS.put(id, ownerClassName);
            playlist.ownerClassName = ownerClassName != null || id == null ? ownerClassName : OWNERS.get(id);
            // The tracks are copied into the playlist's own list, so later addTracks calls do not
            // change it.
            playlist.items.addAll(tracks);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.READY;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        /** Stops the expansion, cutting off a list being fetched. */
        public void cancel() {
            // State changes first, so the catch in expand sees CANCELLED and keeps it rather than
            // setting FAILED. The field is read once because fetch may clear it meanwhile.
            state = PlaylistFile.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }
    }

    /** A playlist kept as JSON in the app's private file of the given name. */
    public static class PlaylistFile {
        public enum LoaderState { READY, LOADING, SAVING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * load and save set LOADING or SAVING, then DONE or FAILED. If another thread sets
         * CANCELLED during load, the read loop stops and load returns without parsing, leaving
         * json as it was.
         */
        public volatile LoaderState state = LoaderState.READY;
        /** When the file was last written (ms). */
        public long timestamp;
        /**
         * Set by the one-argument constructor and needed by save. json is set by load and needed
         * by toPlaylist.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. A cancel stops the reading. */
        public void load(Context context, String name) throws IOException {
            state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(name)) {
                timestamp = context.getFileStreamPath(name).lastModified();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; state == LoaderState.LOADING && (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                if (state != LoaderState.LOADING) return;
                json = new JSONObject(out.toString("UTF-8"));
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // A missing file, a FileNotFoundException, also ends in FAILED; JSON errors are
                // wrapped as IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist read by load. */
        public Playlist toPlaylist(Context context) throws IOException {
            // Needs a load that reached DONE: while json is still null, the NullPointerException
            // becomes an IOException and FAILED. shuffleMode, repeatMode, tracks and each track's
            // type are required and must be known enum names; all other keys are optional.
            try {
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.description = string(json, "description");
                p.author = string(json, "author");
                p.imageUrl = string(json, "imageUrl");
                p.category = string(json, "category");
                p.folder = json.optString("folder");
                p.ownerClassName = string(json, "ownerClassName");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
                            AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    p.items.add(item);
                }
                // A missing or out-of-range index leaves no current track.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                // Restores the id's owner in OWNERS, as build does.
                if (p.ownerClassName != null && p.id != null) OWNERS.put(p.id, p.ownerClassName);
                return p;
            } catch (JSONException | RuntimeException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Needs the playlist given to the constructor, and replaces any existing file. Only the
         * modes are kept, not the shuffled order, which playOrder builds anew after toPlaylist.
         */
        public void save(Context context, String name) throws IOException {
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null value passed to put leaves the key out. string then reads such a
                    // field back as null, and optString as an empty string.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject o = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("category", playlist.category)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                out.write(o.toString().getBytes("UTF-8"));
                timestamp = System.currentTimeMillis();
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static String string(JSONObject o, String key) {
            // Gives null both for a missing key and for an explicit JSON null, and otherwise the
            // value as text.
            return o.isNull(key) ? null : o.optString(key);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
