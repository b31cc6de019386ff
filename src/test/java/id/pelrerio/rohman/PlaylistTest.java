/*
 * Tests Playlist on its own, without the services: advancing under repeat and shuffle modes, index
 * bounds, the sameness checks, expansion of m3u and pls lists fetched from a local server, and a
 * save and load round trip through PlaylistFile. Most cases build their lists with tracks(), which
 * also makes lists that are equal or differ only by id or by order.
 */
package id.pelrerio.rohman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import id.pelrerio.rohman.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each URI serves as its own file, title and description, and every row has the type "file",
     * so two lists made from the same id and URIs are identical.
     */
    private static Playlist tracks(String id, String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "List");
        String[] words = new String[uris.length];
        java.util.Arrays.fill(words, "file");
        return expander.expand(uris, uris, uris, words).build();
    }

    @Test
    public void advanceByModeAndShuffle() {
        Playlist p = tracks("a", "0.mp3", "1.mp3", "2.mp3");
        // A new list has no current track, so the first automatic advance selects index 0.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // On the last track an automatic advance stops and returns false, while a manual one wraps
        // to 0.
        assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK does not hold a manual advance: it still moves from 0 to 1.
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // previous from index 0 wraps to the last index, 2.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // Shuffled: the current track first, every track once, then around again under ALL_TRACKS
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling starts the order at the current track, 2, so three advances visit 2 and the
        // two others once each, and ALL_TRACKS wraps back to 2.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(p.getCurrentIndex());
            p.next(Playlist.AdvanceMode.AUTOMATIC);
        }
        assertEquals(3, played.size());
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        // Stepping back from the first track of the shuffled order lands on a different track.
        assertFalse(p.isCurrentIndex(2));
        assertFalse(p.hasSameOrder(tracks("a", "0.mp3", "1.mp3", "2.mp3")));
        // Unshuffled lists of equal length have the same order whatever their ids or URIs.
        assertTrue(tracks("a", "0.mp3", "1.mp3").hasSameOrder(tracks("b", "x", "y")));
    }

    @Test
    public void indexChecks() {
        Playlist p = tracks("a", "0.mp3", "1.mp3");
        // Valid indexes run from 0 to size - 1; getItem and getItemUri return null outside that
        // range.
        assertFalse(p.isValidIndex(-1) || p.isValidIndex(2));
        assertNull(p.getItem(2));
        assertNull(p.getItemUri(-1));
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));
        p.setCurrentIndex(1);
        // An out-of-range index is not ignored: it clears the current index to -1.
        p.setCurrentIndex(5);
        assertEquals(-1, p.getCurrentIndex());
        // indexOfItem needs more than a matching URI: changing the second field makes it fail.
        assertEquals(1, p.indexOfItem(new AudioItem("1.mp3", "1.mp3", "", AudioItem.Type.FILE)));
        assertEquals(-1, p.indexOfItem(new AudioItem("1.mp3", "other", "", AudioItem.Type.FILE)));
        assertEquals(-1, p.indexOfUri("2.mp3"));
        Playlist other = tracks("a", "1.mp3", "0.mp3");
        // isSamePlaylist compares lists by id (both are "a"), while isIdentical also needs the
        // same rows in the same order.
        assertTrue(p.isSamePlaylist(other) && !p.isIdentical(other));
        assertTrue(p.isIdentical(tracks("a", "0.mp3", "1.mp3")));
        assertFalse(p.isSamePlaylist(null) || p.isIdentical(tracks("b", "0.mp3", "1.mp3")));
        // Only the Audio260767 resource arrays count as expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio260767_track_types, R.array.Audio260767_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio260751_track_types, R.array.Audio260751_track_files));
    }

    @Test
    public void expandReadsM3uAndPls() throws Exception {
        File folder = Files.createTempDirectory("lists").toFile();
        // Port 0 lets the system pick a free port, so this test never waits for 8765; server.url
        // gives the actual address.
        StandInServer server = new StandInServer(0, folder, 4, 128, "Live").start();
        try {
            String live = server.url("/live");
            // The m3u mixes CRLF lines, a blank line and a comment; an EXTINF title names the next
            // entry, and relative entries resolve against the list's URL.
            Files.write(new File(folder, "a.m3u").toPath(), ("#EXTM3U\r\n#EXTINF:120,Song A\r\nmusic/a.mp3\r\n"
                    + "#EXTINF:-1,Radio A\r\n" + live + "\r\n\r\n# a note\r\nuntitled.ogg\r\n").getBytes(StandardCharsets.UTF_8));
            // In the pls, an entry without a Title takes the list row's title, and /radio resolves
            // against the server's root.
            Files.write(new File(folder, "b.pls").toPath(), ("[playlist]\nFile1=b.mp3\nTitle1=Song B\nLength1=60\n"
                    + "File2=" + live + "?id=2\nLength2=-1\nFile3=/radio\nTitle3=Radio C\nNumberOfEntries=3\nVersion=2\n")
                    .getBytes(StandardCharsets.UTF_8));
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "X");
            // The three arrays are parallel: the asset row is kept as it is, and each playlist row
            // is replaced by its entries, which all take that row's description.
            Playlist p = expander.expand(new String[] {"c.wav", server.url("/a.m3u"), server.url("/b.pls")},
                    new String[] {"C", "List A", "List B"}, new String[] {"", "from a", "from b"},
                    new String[] {"asset", "playlist", "playlist"}).build();
            StringBuilder found = new StringBuilder();
            for (int i = 0; i < p.size(); i++) {
                AudioItem t = p.getItem(i);
                // The server's base URL is replaced with ~ so the expected text does not depend on
                // the port.
                found.append(t.type).append(' ').append(t.uri.replace(server.url(""), "~")).append(' ')
                        .append(t.title).append(' ').append(t.description).append('\n');
            }
            assertEquals("ASSET c.wav C \nFILE ~/music/a.mp3 Song A from a\nSTREAM ~/live Radio A from a\n"
                    + "FILE ~/untitled.ogg List A from a\nFILE ~/b.mp3 Song B from b\nSTREAM ~/live?id=2 List B from b\n"
                    + "STREAM ~/radio Radio C from b\n", found.toString());
            // A list the server does not have leaves no playlist
            expander = new Playlist.PlaylistExpander("x", "X");
            // A list that cannot be fetched leaves build() returning null rather than an empty
            // playlist.
            assertNull(expander.expand(new String[] {server.url("/none.m3u")}, new String[] {"N"}, new String[] {""},
                    new String[] {"playlist"}).build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fileRoundTripKeepsEverything() throws Exception {
        // Changes fields a fresh list would not have set, so the round trip proves that each one
        // is written and read back.
        Playlist p = AudioServiceTest.playlist("Audio260751/playlist");
        p.folder = "sounds";
        p.author = "Me";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        p.getItem(1).artist = "Band";
        new Playlist.PlaylistFile(p).save(app, "r.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "r.json");
        Playlist q = file.toPlaylist(app);
        // toPlaylist gives back a list identical to the saved one, and the fields compared after
        // it must match too.
        assertTrue(q.isIdentical(p));
        assertEquals("sounds Me SHUFFLE ONE_TRACK 2 Band id.pelrerio.rohman.Audio260751 " + p.name,
                q.folder + " " + q.author + " " + q.shuffleMode + " " + q.repeatMode + " " + q.getCurrentIndex() + " "
                        + q.getItem(1).artist + " " + q.ownerClassName + " " + q.name);
        try {
            // A missing file makes load throw FileNotFoundException rather than return quietly.
            new Playlist.PlaylistFile().load(app, "none.json");
            throw new AssertionError("no file");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
    }
}
