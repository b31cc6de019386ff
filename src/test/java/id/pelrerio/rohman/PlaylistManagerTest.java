/*
 * Exercises the two playlist manager services by building them under Robolectric and calling
 * onHandleIntent on the test thread, so each action has finished before the next assertion.
 * Actions are built from the P1 or P2 prefix and extras from X. Results are read back through the
 * managers' static status and playlist accessors and through the local broadcasts a Seen collects.
 * A Seen must be registered before the actions it should record. The expand cases need a server on
 * port 8765, which port8765 waits for.
 */
package id.pelrerio.rohman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import id.pelrerio.rohman.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast prefix of the first manager; only broadcasts under this prefix reach a
     * Seen built with it.
     */
    private static final String P1 = "id.pelrerio.rohman.Audio260751.PlaylistManager.";
    private static final String P2 = "id.pelrerio.rohman.Audio260767.PlaylistManager.";
    private static final String X = "id.pelrerio.rohman.PlaylistManager.extra.";
    /**
     * Broadcast suffixes a Seen listens for; take() reports each one by the part after its last
     * dot, such as PLAYLIST_LOADED.
     */
    private static final String[] BROADCASTS = {"broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_NOT_LOADED",
            "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED", "broadcast.ERROR"};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the service and then runs the action synchronously through onHandleIntent, so its
     * status and broadcasts are in place when run1 returns; maxAge travels as the
     * MAX_AGE_MILLISECS extra.
     */
    private void run1(String action, String file, long maxAge) {
        Intent i = new Intent(P1 + "action." + action, null, app, Audio260751_PlaylistManager.class)
                .putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        Robolectric.buildIntentService(Audio260751_PlaylistManager.class, i).create().get().onHandleIntent(i);
    }

    /** What the screen sends: its track arrays, saving after expanding. */
    private Intent expand2() {
        // Seeds the loaded playlist with the id and owner the expanded result must keep (checked
        // as ownerClassName later); calling expand2 for each expand resets this seed.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Audio260767/playlist";
        seed.ownerClassName = "id.pelrerio.rohman.Audio260767";
        Audio260767_PlaylistManager.setLoadedPlaylist(seed.build());
        return new Intent(P2 + "action.EXPAND", null, app, Audio260767_PlaylistManager.class)
                .putExtra(X + "FILES_RES_ID", R.array.Audio260767_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio260767_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio260767_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio260767_track_types)
                .putExtra(X + "FILENAME", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Audio260767_PlaylistManager manager2(Intent i) {
        return Robolectric.buildIntentService(Audio260767_PlaylistManager.class, i).create().get();
    }

    interface Bind<T> {
        T on(int port) throws Exception;
    }

    /** Binds on the port the track arrays name, waiting while another run holds it. */
    static <T> T port8765(Bind<T> bind) throws Exception {
        // Only BindException is retried, every 100 ms; the 1201st failure is rethrown, so the wait
        // is about 1200 × 100 ms = 120 s, and any other exception ends it at once.
        for (int i = 0; ; i++) {
            try {
                return bind.on(8765);
            } catch (BindException e) {
                if (i == 1200) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void loadByAgeAndErrors() throws Exception {
        Seen seen = new Seen(P1, BROADCASTS);
        Playlist saved = AudioServiceTest.playlist("Audio260751/playlist");
        new Playlist.PlaylistFile(saved).save(app, "p.json");
        File file = app.getFileStreamPath("p.json");
        // With a one-hour max age: one minute younger than an hour loads FRESH, one minute older
        // is STALE, and a time an hour in the future is also reported STALE.
        long hour = 3600000L, now = System.currentTimeMillis();
        List<PlaylistStatus> statuses = new ArrayList<>();
        for (long modified : new long[] {now - hour + 60000, now - hour - 60000, now + hour}) {
            file.setLastModified(modified);
            run1("LOAD", "p.json", hour);
            statuses.add(Audio260751_PlaylistManager.getStatus(app));
        }
        // Only the first, fresh load replaced the current playlist; the stale ones broadcast
        // PLAYLIST_NOT_LOADED and left it as it was.
        assertTrue(Audio260751_PlaylistManager.getCurrentPlaylist().isIdentical(saved));
        // A max age of 0 loads the same file FRESH, whatever its modification time.
        run1("LOAD", "p.json", 0);
        statuses.add(Audio260751_PlaylistManager.getStatus(app));
        run1("LOAD", "none.json", hour);
        statuses.add(Audio260751_PlaylistManager.getStatus(app));
        // An empty filename is reported ERROR_LOADING and broadcast as ERROR, while a missing file
        // is NOT_FOUND with PLAYLIST_NOT_LOADED.
        run1("LOAD", "", hour);
        statuses.add(Audio260751_PlaylistManager.getStatus(app));
        // Truncated JSON still ends ERROR_LOADING, but it is broadcast as PLAYLIST_NOT_LOADED
        // rather than ERROR, as the expected broadcast string shows.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{\"tracks\":".getBytes());
        }
        run1("LOAD", "p.json", 0);
        statuses.add(Audio260751_PlaylistManager.getStatus(app));
        assertEquals("[FRESH, STALE, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_LOADING]", statuses.toString());
        assertEquals("PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED PLAYLIST_LOADED PLAYLIST_NOT_LOADED ERROR "
                + "PLAYLIST_NOT_LOADED", seen.take());
        assertFalse(Audio260751_PlaylistManager.isBusy(app));
    }

    @Test
    public void expandFetchesListSavesAndLoadsBack() throws Exception {
        File folder = Files.createTempDirectory("lists").toFile();
        // The list is copied into a temporary folder so it can later be deleted without touching
        // stubs/media.
        Files.copy(new File("stubs/media/list.m3u").toPath(), new File(folder, "list.m3u").toPath());
        StandInServer server = port8765(port -> new StandInServer(port, folder, 4, 128, "Live").start());
        try {
            Seen seen = new Seen(P2, BROADCASTS);
            Intent expand = expand2();
            manager2(expand).onHandleIntent(expand);
            // Because SAVE_AFTER_EXPANDING is set, the final status is SAVED rather than an expand
            // status.
            assertEquals(PlaylistStatus.SAVED, Audio260767_PlaylistManager.readStatus(app));
            Playlist expanded = Audio260767_PlaylistManager.getLoadedPlaylist();
            StringBuilder tracks = new StringBuilder();
            for (int i = 0; i < expanded.size(); i++) {
                AudioItem item = expanded.getItem(i);
                tracks.append(item.type).append(' ').append(item.uri).append(' ').append(item.title).append('\n');
            }
            String server8765 = "http://localhost:8765/";
            // The asset row stays first, and the entries fetched from the list become FILE and
            // STREAM tracks with absolute URLs on port 8765.
            assertEquals("ASSET chime.wav Chime\nFILE " + server8765 + "song2.wav Stand-in Song Two\n"
                    + "FILE " + server8765 + "song.wav Stand-in Song One\nFILE " + server8765 + "song2.wav Stand-in Song Two\n"
                    + "STREAM " + server8765 + "stream Stand-in Radio\n", tracks.toString());
            assertEquals("id.pelrerio.rohman.Audio260767", expanded.ownerClassName);
            // Loads the file the expand saved; assertNotSame together with isIdentical shows a new
            // instance with the same content.
            Intent load = Audio260767_PlaylistManager.createLoadIntent(app, "e.json");
            manager2(load).onHandleIntent(load);
            assertNotSame(expanded, Audio260767_PlaylistManager.getLoadedPlaylist());
            assertTrue(expanded.isIdentical(Audio260767_PlaylistManager.getLoadedPlaylist()));
            // A list the server does not have
            new File(folder, "list.m3u").delete();
            expand = expand2();
            manager2(expand).onHandleIntent(expand);
            // Deleting the list makes the second expand fail with ERROR_EXPANDING and an ERROR
            // broadcast.
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio260767_PlaylistManager.readStatus(app));
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED PLAYLIST_LOADED ERROR", seen.take());
        } finally {
            server.stop();
        }
    }

    @Test
    public void saveAndCancel() throws Exception {
        Seen seen = new Seen(P1, BROADCASTS);
        Audio260751_PlaylistManager.setCurrentPlaylist(AudioServiceTest.playlist("Audio260751/playlist"));
        // Saves the current playlist to s.json; a non-empty file confirms the write.
        run1("SAVE", "s.json", 0);
        assertEquals(PlaylistStatus.SAVED, Audio260751_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("s.json").length() > 0);
        // An empty filename and a null current playlist both end in ERROR_SAVING, each broadcast
        // as ERROR.
        run1("SAVE", "", 0);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio260751_PlaylistManager.getStatus(app));
        Audio260751_PlaylistManager.setCurrentPlaylist(null);
        run1("SAVE", "s.json", 0);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio260751_PlaylistManager.getStatus(app));
        assertEquals("PLAYLIST_SAVED ERROR ERROR", seen.take());
        // CANCEL reaches a load or an expand that has not finished
        Intent load = new Intent(P1 + "action.LOAD", null, app, Audio260751_PlaylistManager.class).putExtra(X + "FILENAME", "s.json");
        Audio260751_PlaylistManager loader = Robolectric.buildIntentService(Audio260751_PlaylistManager.class, load).create().get();
        // CANCEL is delivered through onStartCommand before the load runs, so the load ends
        // CANCELLED_LOADING and broadcasts ERROR on P1.
        loader.onStartCommand(new Intent(P1 + "action.CANCEL"), 0, 1);
        loader.onHandleIntent(load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio260751_PlaylistManager.getStatus(app));
        Thread worker;
        // A server that takes the list request and never answers: the expand waits on it
        try (ServerSocket silent = port8765(port -> new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))) {
            Intent expand = expand2();
            Audio260767_PlaylistManager expander = manager2(expand);
            worker = new Thread(() -> expander.onHandleIntent(expand));
            worker.start();
            // accept() returns only once the expand has connected, which makes sure the cancel
            // lands mid-request; the socket closes right after.
            try (Socket request = silent.accept()) {
                expander.onStartCommand(new Intent(P2 + "action.CANCEL"), 0, 1);
            }
        }
        // Waits at most 10 s; the assertions that follow show whether the expand ended cancelled
        // and released its busy state.
        worker.join(10000);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio260767_PlaylistManager.readStatus(app));
        assertFalse(Audio260767_PlaylistManager.isLoadingOrExpanding(app));
        // Only the cancelled load's ERROR is seen here: this Seen listens under P1, and the
        // expander broadcasts under P2.
        assertEquals("ERROR", seen.take());
        // A CANCEL that comes before the expand starts skips it, and the expand ends cancelled
        Seen seen2 = new Seen(P2, BROADCASTS);
        Intent expand = expand2();
        Audio260767_PlaylistManager early = manager2(expand);
        early.onStartCommand(new Intent(P2 + "action.CANCEL"), 0, 1);
        early.onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio260767_PlaylistManager.readStatus(app));
        assertEquals("ERROR", seen2.take());
    }
}
