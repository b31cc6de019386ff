/*
 * Drives AudioCacheService under Robolectric against a local StandInServer that serves a seeded
 * 60000-byte song (as song.mp3 and two.mp3) and a small HTML page from a temporary folder. Tests
 * send commands through onStartCommand, and runUntil then starts whatever services the app queued,
 * idles the main looper and checks a condition, repeating for up to 10 s. A local receiver records
 * the suffix of each AudioCache broadcast in seen, keeps the FILE extra of the latest ERROR, and
 * captures the download notification on each PROGRESS broadcast. startId is shared and increments
 * on every start. The last tests use AudioCacheMap directly: its status listener, merging, path
 * naming and saved file format.
 */
package id.pelrerio.rohman;

import static id.pelrerio.rohman.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import id.pelrerio.rohman.stub.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name below.
     */
    private static final String P = "id.pelrerio.rohman.";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast suffixes in arrival order, such as DOWNLOADING then DOWNLOADED; tests compare the
     * whole list or count one suffix in it.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * One instance per service class name, built on the first start and reused, so later intents
     * for that class reach the same object.
     */
    private final Map<String, Service> workers = new HashMap<>();
    /**
     * Every AudioCacheService controller created here, including one a test builds later; tearDown
     * destroys all of them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Written to both mp3 files; the fixed seed below gives the same bytes on every run, so
     * downloads can be compared byte for byte.
     */
    private final byte[] song = new byte[60000];
    private StandInServer server;
    private ServiceController<AudioCacheService> service;
    private AudioCacheService cache;
    private BroadcastReceiver receiver;
    private Notification progressNote;
    /**
     * The tests look in this text for the cause of the failure, such as the HTML content type or a
     * 404.
     */
    private String errorFile;
    /**
     * Shared by command and start, so no two starts in a test share an id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder();
        new Random(7).nextBytes(song);
        Files.write(new File(folder, "song.mp3").toPath(), song);
        Files.write(new File(folder, "two.mp3").toPath(), song);
        Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes());
        server = new StandInServer(0, folder, 4, 128, "Live").start();
        // One filter takes the downloader's PROGRESS broadcast and all eight AudioCache
        // broadcasts; the receiver tells them apart by action suffix.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so this lets broadcasts that carry DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED LOADED SAVED CANCELLED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // Kept in services so tearDown destroys it.
        services.add(service = Robolectric.buildService(AudioCacheService.class).create());
        cache = service.get();
        // Registered after the service's receivers, so it sees the notification the service just updated.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PROGRESS is not recorded in seen; only the latest notification is kept, and the
                // tests read its text and progress values.
                if (intent.getAction().endsWith("PROGRESS")) {
                    progressNote = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    return;
                }
                // Strips the AudioCache.broadcast. prefix, so an ERROR broadcast is recorded as
                // ERROR.
                seen.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
                if (intent.getAction().endsWith("ERROR")) {
                    errorFile = intent.getStringExtra(P + "extra.FILE");
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // LocalBroadcastManager outlives the test: take this test's receivers off it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        services.forEach(ServiceController::destroy);
    }

    private Intent action(String action, String url) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url);
    }

    private void command(AudioCacheService service, Intent intent) {
        // Calls the service directly rather than through the app's started-service queue, so
        // nothing waits in shadowOf(app) for runUntil to start.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Runs the services the app started, as Android would, and the main looper, until done (10 s at most). */
    private void runUntil(BooleanSupplier done) throws Exception {
        // The 5 ms sleep between passes gives work on other threads time to post its results; the
        // assert fails the test only after 10000 ms.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
            // Drains the whole queue, so a service that a just-started service starts in turn is
            // run on this pass or the next one.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }
            // Delivers the broadcasts and callbacks posted so far before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private void start(Intent intent) throws Exception {
        // Loads the class named in the intent's component; an unknown or non-Service class makes
        // the test fail with an exception.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Only the first intent for a class builds and creates the service; later intents go to
        // that same instance.
        workers.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type, intent).create().get())
                .onStartCommand(intent, 0, ++startId);
    }

    private void download(String url) throws Exception {
        // Counting first means a second download of the same URL waits for a new DOWNLOADED
        // instead of returning at once on the old one.
        int downloaded = count("DOWNLOADED");
        command(cache, action("DOWNLOAD", url));
        runUntil(() -> count("DOWNLOADED") > downloaded);
    }

    private int count(String action) {
        return (int) seen.stream().filter(action::equals).count();
    }

    private PendingIntent autoplay() {
        // Sending this intent is recorded as a broadcast on the shadow application, and
        // autoplaySent looks for that record.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction()));
    }

    @Test
    public void downloadWritesTheFileToTheCacheAndSendsTheAutoplayIntent() throws Exception {
        String url = server.url("/song.mp3");
        command(cache, action("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay()));
        // QUEUED holds before any worker has run, because the download service only starts inside
        // runUntil.
        assertEquals(QUEUED, cache.getCacheItem(url).status);
        assertFalse(shadowOf(cache).isForegroundStopped());
        runUntil(() -> seen.contains("DOWNLOADED"));

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), seen);
        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(DOWNLOADED, item.status);
        // The file is named after the last part of the URL, inside the map's cache directory.
        assertEquals(new File(AudioCacheMap.EMPTY_MAP.getDirectory(), "song.mp3").getPath(), item.localPath);
        assertArrayEquals(song, Files.readAllBytes(new File(item.localPath).toPath()));
        assertEquals("song.mp3", progressNote.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The maximum is the body size, 60000 bytes, and some progress above zero was reported.
        assertEquals(song.length, progressNote.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progressNote.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(autoplaySent());
        // Foreground ends only after the download finishes; it was still on before the download
        // ran.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFileStillInTheCacheIsNotDownloadedAgainUntilItIsGone() throws Exception {
        String url = server.url("/song.mp3");
        download(url);
        String path = cache.getCachedPath(url);

        // A second DOWNLOAD while the file exists answers ALREADY_IN_CACHE, queues no download
        // service and leaves the item READY.
        command(cache, action("DOWNLOAD", url));
        runUntil(() -> seen.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(READY, cache.getCacheItem(url).status);

        // Once the file is removed outside the service, the same URL is fetched again into the
        // same path.
        new File(path).delete();
        download(url);
        assertEquals(path, cache.getCachedPath(url));
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void refusedFailedAndCancelledDownloadsLeaveNoFile() throws Exception {
        String page = server.url("/page.html"), missing = server.url("/missing.mp3"), stream = server.url("/stream");
        // The HTML page is refused; its content type appears in the error text.
        command(cache, action("DOWNLOAD", page));
        runUntil(() -> seen.contains("ERROR"));
        assertEquals(ERROR, cache.getCacheItem(page).status);
        assertTrue(errorFile, errorFile.contains("text/html"));
        // A 404 also gives ERROR, and nothing is left at the path recorded for the URL.
        command(cache, action("DOWNLOAD", missing));
        runUntil(() -> count("ERROR") == 2);
        assertEquals(ERROR, cache.getCacheItem(missing).status);
        assertTrue(errorFile, errorFile.contains("404"));
        assertFalse(new File(cache.getCacheItem(missing).localPath).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Waits until /stream is DOWNLOADING; foreground is on again while it runs.
        command(cache, action("DOWNLOAD", stream));
        runUntil(() -> cache.getCacheItem(stream).status == DOWNLOADING);
        assertFalse(shadowOf(cache).isForegroundStopped());
        // Cancelling mid-transfer gives CANCELLED, removes the partial file and ends foreground.
        cache.cancelDownload(stream);
        runUntil(() -> cache.getCacheItem(stream).status == CANCELLED);
        assertFalse(new File(cache.getCachedPath(stream)).exists());
        assertFalse(cache.isCached(stream));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOnlyWhileCachingIsOn() throws Exception {
        String url = server.url("/song.mp3"), other = server.url("/two.mp3");
        download(url);
        File file = new File(cache.getCachedPath(url));
        // With the enabled flag in CachePrefs set to false, both DELETE and DOWNLOAD do nothing:
        // the file stays, the other URL gets no entry and no service is queued.
        app.getSharedPreferences("CachePrefs", 0).edit().putBoolean("enabled", false).commit();
        command(cache, action("DELETE", url));
        command(cache, action("DOWNLOAD", other));
        // A single pass: starts anything queued and idles the looper once.
        runUntil(() -> true);
        assertTrue(file.exists() && cache.isCached(url));
        assertFalse(cache.hasEntry(other));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With caching on again the same DELETE removes the file, and the entry stays with status
        // READY.
        app.getSharedPreferences("CachePrefs", 0).edit().putBoolean("enabled", true).commit();
        command(cache, action("DELETE", url));
        runUntil(() -> seen.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(READY, cache.getCacheItem(url).status);
    }

    @Test
    public void aSavedCacheLoadsBackInANewServiceInstance() throws Exception {
        cache.setStatus("http://a/1.mp3", QUEUED);
        cache.setDownloaded("http://a/2.mp3", true);
        cache.setProgress("http://a/2.mp3", 1234);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.dat");
        // Queues a saver service, which is started by hand below so a change can be made while it
        // runs.
        command(cache, save);
        // A change made after the saver wrote, before its reply arrives, is still unsaved.
        shadowOf(Looper.getMainLooper()).idle();
        // Starting the saver lets it write; the loop then sleeps until its reply is posted to the
        // main looper.
        start(shadowOf(app).getNextStartedService());
        do Thread.sleep(5); while (shadowOf(Looper.getMainLooper()).isIdle());
        // Made after the write but before idling delivers the reply, so the map must still count
        // as changed.
        cache.setStatus("http://a/3.mp3", PAUSED);
        runUntil(() -> seen.contains("SAVED"));
        // The second save asks to write only if there are changes, and a second SAVED shows it
        // wrote; reloading below shows the PAUSED entry for 3.mp3 made it into the file.
        command(cache, save.putExtra(P + "extra.ONLY_IF_CHANGED", true));
        runUntil(() -> count("SAVED") == 2);
        assertTrue(app.getFileStreamPath("saved.dat").exists());

        // Taken out of services first so tearDown does not destroy this controller a second time.
        services.remove(service);
        service.destroy();
        runUntil(() -> true);
        AudioCacheService.registerCacheMap("saved.dat", null); // a new process holds no maps
        services.add(service = Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService again = service.get();
        seen.clear();
        // A file that was never written gives ERROR rather than LOADED.
        command(again, new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.dat"));
        runUntil(() -> seen.contains("ERROR"));
        command(again, new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"));
        runUntil(() -> seen.contains("LOADED"));
        assertEquals(QUEUED, again.getCacheItem("http://a/1.mp3").status);
        assertTrue(again.isCached("http://a/2.mp3"));
        assertEquals(1234, again.getCacheItem("http://a/2.mp3").progress);
        assertEquals(PAUSED, again.getCacheItem("http://a/3.mp3").status);
    }

    @Test
    public void switchingFilesSavesTheOldMapAndAMergedFileIsDeletedAndNotAskedForAgain() throws Exception {
        cache.setCurrentFile("old.dat");
        runUntil(() -> seen.contains("ERROR")); // nothing stored yet
        cache.setStatus("http://a/old.mp3", QUEUED);
        // Switching files saves the old map (SAVED) and tries to load new.dat, which gives the
        // second ERROR.
        cache.setCurrentFile("new.dat");
        File old = app.getFileStreamPath("old.dat");
        runUntil(() -> seen.contains("SAVED") && count("ERROR") == 2);
        // The old entry is in old.dat but no longer in the live map.
        assertEquals(QUEUED, AudioCacheMap.load(old).getStatus("http://a/old.mp3"));
        assertFalse(cache.hasEntry("http://a/old.mp3"));

        cache.setStatus("http://a/new.mp3", PAUSED);
        // Merging loads old.dat into the live map and deletes the file; both the old and the newer
        // entry are kept.
        cache.mergeAndDeleteFile("old.dat");
        runUntil(() -> seen.contains("LOADED") && !old.exists());
        assertEquals(QUEUED, cache.getCacheItem("http://a/old.mp3").status);
        assertEquals(PAUSED, cache.getCacheItem("http://a/new.mp3").status);
        // The file is gone, so a second merge starts no service.
        cache.mergeAndDeleteFile("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        String url = server.url("/song.mp3");
        cache.setCurrentFile("first.dat");
        runUntil(() -> seen.contains("ERROR"));
        cache.startDownload(url, false, true, autoplay());
        // Switched while the download runs, so the result must go into first.dat through the
        // updater and not into the live map for second.dat.
        cache.setCurrentFile("second.dat");
        runUntil(() -> seen.contains("DOWNLOADED"));

        assertTrue(autoplaySent());
        assertFalse(cache.hasEntry(url));
        AudioCacheMap first = AudioCacheMap.load(app.getFileStreamPath("first.dat"));
        assertTrue(first.isCached(url));
        assertEquals(DOWNLOADED, first.getStatus(url));
        assertArrayEquals(song, Files.readAllBytes(new File(first.getPath(url)).toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void pendingDownloadsAreCountedOnceAndTheLastOneEndsTheForeground() throws Exception {
        String url = server.url("/song.mp3"), other = server.url("/two.mp3");
        download(url);
        // Queues the download of two.mp3 but does not run it yet.
        assertTrue(cache.startDownload(other, false, false, null));
        assertTrue(cache.downloadFile(other)); // already pending: not started twice
        assertTrue(cache.downloadFile(url)); // already in the cache: starts nothing
        // Exactly one download service was queued, for two.mp3.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(other, started.getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        // Foreground stays on while one download is still pending.
        assertFalse(shadowOf(cache).isForegroundStopped());
        start(started);
        runUntil(() -> count("DOWNLOADED") == 2);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // ALREADY_IN_CACHE comes from the downloadFile call for the song that was already
        // downloaded.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED"), seen);
    }

    @Test
    public void mapStatusChangesAndMerge() {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        // Records key=status each time the listener is told of a status.
        map.statusListener = (key, status) -> told.add(key + "=" + status);
        assertEquals(NONE, map.getStatus("a"));
        assertFalse(map.hasEntry("a") || map.hasEntry(null));
        // Repeating the same status still notifies, so QUEUED is reported twice.
        map.setStatus("a", QUEUED);
        map.setStatus("a", QUEUED);
        // setDownloaded on a reports nothing; of the two calls on b, one reports b as NONE.
        map.setDownloaded("a", true);
        map.setPath("b", "/x/b");
        map.setProgress("b", 5);
        assertEquals(Arrays.asList("a=QUEUED", "a=QUEUED", "b=NONE"), told);

        other.setStatus("a", ERROR);
        other.setStatus("c", PAUSED);
        // Takes other's entries: a becomes ERROR, c is added, b is kept.
        map.mergeFrom(other);
        assertEquals(ERROR, map.getStatus("a"));
        // After taking other's ERROR entry, a is no longer reported as cached.
        assertFalse(map.isCached("a"));
        assertEquals("/x/b", map.getPath("b"));
        assertEquals("/x/b", map.getPath("/x/b")); // the screens look a local path up as itself
        assertEquals(PAUSED, map.getStatus("c"));
    }

    @Test
    public void newPathsAreNamedAfterTheUrlAndNeverTaken() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        // The name is URL-decoded, the space becomes an underscore and the query is dropped.
        assertEquals(new File(dir, "My_Song.mp3").getPath(), map.newPath("http://h/d/My%20Song.mp3?x=1"));
        // A URL with no file name gets the name audio.
        assertEquals(new File(dir, "audio").getPath(), map.newPath("http://h/"));
        new File(dir, "s.mp3").createNewFile();
        // An existing file forces a suffix: s.mp3 becomes s_1.mp3.
        assertEquals(new File(dir, "s_1.mp3").getPath(), map.newPath("http://h/s.mp3"));
        map.setPath("http://other/s.mp3", new File(dir, "s_1.mp3").getPath());
        // A path held by another URL's entry is also taken, so the next choice is s_2.mp3; the URL
        // that holds s_1.mp3 gets that path back.
        assertEquals(new File(dir, "s_2.mp3").getPath(), map.newPath("http://h/s.mp3"));
        assertEquals(new File(dir, "s_1.mp3").getPath(), map.newPath("http://other/s.mp3"));
    }

    @Test
    public void theCacheFileRoundTripsAndABrokenOneGivesError() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // One entry per status, each with a non-ASCII path and alternating downloaded flags, so
        // every field and every status is checked after reload.
        for (CacheItem.CacheStatus status : CacheItem.CacheStatus.values()) {
            map.setStatus("k" + status, status);
            map.setPath("k" + status, "/p/é " + status);
            map.setDownloaded("k" + status, status.ordinal() % 2 == 0);
            map.setProgress("k" + status, status.ordinal() * 1000);
        }
        File file = app.getFileStreamPath("round.dat");
        map.save(file);
        AudioCacheMap back = AudioCacheMap.load(file);
        for (CacheItem.CacheStatus status : CacheItem.CacheStatus.values()) {
            CacheItem item = back.getItem("k" + status);
            assertEquals(status, item.status);
            assertEquals("/p/é " + status, item.localPath);
            assertEquals(status.ordinal() % 2 == 0, item.downloaded);
            assertEquals(status.ordinal() * 1000, item.progress);
        }
        // Only one file beginning with round is left in the folder, so saving leaves nothing else
        // behind.
        assertEquals(1, file.getParentFile().list((d, n) -> n.startsWith("round")).length);

        byte[] bytes = Files.readAllBytes(file.toPath());
        // Cutting the file to half its length makes LOAD_CACHE report ERROR and never LOADED.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        command(cache, new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "round.dat"));
        runUntil(() -> seen.contains("ERROR"));
        assertFalse(seen.contains("LOADED"));
    }
}
