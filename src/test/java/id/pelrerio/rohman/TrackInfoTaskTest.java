/*
 * Exercises three background tasks that report through a listener. StreamInfoTask runs against a
 * local StandInServer, while FileInfoTask and AssetInfoTask run against metadata registered in
 * ShadowMediaMetadataRetriever. ListenerStats.parse is also tested on its own. Each listener
 * stores its result in the shared reference and sets done. await polls the main looper until done
 * flips, then resets both so the next task in the same test starts clean. A null result is a valid
 * outcome, meaning the task found nothing.
 */
package id.pelrerio.rohman;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import id.pelrerio.rohman.stub.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final AtomicReference<Object> result = new AtomicReference<>();
    private volatile boolean done;

    /** Waits (bounded) until the task's result has been delivered on the main thread. */
    private Object await() throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds, before the assertion below fails.
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no result delivered", done);
        done = false;
        // Clearing the reference keeps a stale value from being returned by the next await.
        return result.getAndSet(null);
    }

    private StreamInfoTask streamTask() {
        return new StreamInfoTask((url, stats) -> { result.set(stats); done = true; });
    }

    private final FileInfoTask.IsBackgroundTask fileListener = (uri, info) -> { result.set(info); done = true; };

    @Test
    public void streamInfoTaskReadsTheServersListenerStats() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back; 50 and 128 are the
        // max listeners and bitrate the stats must echo.
        StandInServer server = new StandInServer(0, new File("stubs/media"), 50, 128, "Night Drive, Live");
        server.start();
        try (InputStream listener = new URL(server.url("/stream")).openStream()) {
            // Reading some bytes proves the server has already counted this connection as one
            // current, peak and unique listener before the task asks for the stats.
            listener.read(new byte[256]);
            streamTask().execute(server.url("/stream"));
            ListenerStats stats = (ListenerStats) await();
            assertEquals(1, stats.currentListeners);
            assertEquals(1, stats.streamStatus);
            assertEquals(1, stats.peakListeners);
            assertEquals(50, stats.maxListeners);
            assertEquals(1, stats.uniqueListeners);
            assertEquals(128, stats.bitrate);
            assertEquals("Night Drive, Live", stats.getSongTitle());
        } finally {
            server.stop();
        }
        // The server is gone: no stats.
        streamTask().execute(server.url("/stream"));
        assertNull(await());
    }

    @Test
    public void statusLineParsing() {
        // The HTML wrapper is stripped, and everything after the sixth comma, commas included, is
        // the title.
        ListenerStats stats = ListenerStats.parse("<html><body>3,0,9,100,7,64,Artist, Song, Part 2</body></html>");
        assertEquals(3, stats.currentListeners);
        assertEquals(0, stats.streamStatus);
        assertEquals(7, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("Artist, Song, Part 2", stats.getSongTitle());
        // A trailing comma with nothing after it gives an empty title. Only six fields, or a
        // non-numeric field such as "on", gives null.
        assertEquals("", ListenerStats.parse("1,1,1,10,1,128,").getSongTitle());
        assertNull(ListenerStats.parse("<html>not found</html>"));
        assertNull(ListenerStats.parse("1,1,1,10,1,128"));
        assertNull(ListenerStats.parse("1,on,1,10,1,128,Song"));
    }

    @Test
    public void fileInfoTaskReadsAFilesMetadata() throws Exception {
        String uri = "http://localhost:8765/song.wav";
        // Metadata is keyed by this exact URI string, so a lookup only matches if the task passes
        // the same string on.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_YEAR, "1999");
        new FileInfoTask(fileListener).execute(uri);
        FileInfo info = (FileInfo) await();
        assertEquals("Song", info.getTitle());
        assertEquals("Band", info.getArtist());
        assertEquals("Album", info.getAlbum());
        assertEquals("1999", info.getYear());
        // A file with no readable metadata gives null.
        new FileInfoTask(fileListener).execute("http://localhost:8765/song2.wav");
        assertNull(await());
    }

    @Test
    public void assetInfoTaskReadsAnAssetsMetadata() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("chime.wav");
        // Asset metadata is keyed by the descriptor, start offset and length together, not by the
        // asset name.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Bells");
        new AssetInfoTask(fileListener).execute(fd);
        FileInfo info = (FileInfo) await();
        assertEquals("Chime", info.getTitle());
        assertEquals("Bells", info.getArtist());
        // Album was never registered, so it comes back null rather than empty.
        assertNull(info.getAlbum());
    }
}
