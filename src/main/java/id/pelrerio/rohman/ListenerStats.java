/*
 * Parses a stream server's comma-separated status line into public counters and a title. parse
 * builds a new object for each line, while empty always returns the same blank one.
 */
package id.pelrerio.rohman;

/**
 * The listener figures and song title of a live stream, as its server's /7.html status line gives
 * them: {@code current,status,peak,max,unique,bitrate,song title}.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one shared "no stats" instance; the screens compare it by identity. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The stats of a /7.html body, or null when it holds no well-formed status line. */
    static ListenerStats parse(String html) {
        // Tags are stripped and the line is split into at most seven fields, so commas stay in the
        // title: "<body>12,1,40,100,9,128,Band, Song</body>" gives 12 current listeners and the
        // title "Band, Song".
        String[] f = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (f.length < 7) {
            return null;
        }
        ListenerStats s = new ListenerStats();
        try {
            s.currentListeners = Integer.parseInt(f[0].trim());
            s.streamStatus = Integer.parseInt(f[1].trim());
            s.peakListeners = Integer.parseInt(f[2].trim());
            s.maxListeners = Integer.parseInt(f[3].trim());
            s.uniqueListeners = Integer.parseInt(f[4].trim());
            s.bitrate = Integer.parseInt(f[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept untrimmed. Fewer than seven fields, or a non-number in any of the
        // first six, gives null instead.
        s.songTitle = f[6];
        return s;
    }
}
