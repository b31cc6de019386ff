/*
 * Tests AudioService under Robolectric with ShadowMediaPlayer, whose media info provider makes
 * every source last 1000 ms after 10 ms of preparing, so elapse(20) reaches Playing and
 * elapse(1100) passes the end of a track. Before each test the service is created and started, the
 * instance is reached through the binder's serviceRef, and it gets a three-track playlist built
 * from the Audio260751 resource arrays. Commands go straight to onStartCommand. A Seen helper
 * records the listed broadcasts, and take() returns the ones not yet taken, joined by spaces, with
 * the state after a colon. The last test also runs Audio260751_PlaylistManager by hand.
 */
package id.pelrerio.rohman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import java.util.List;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes for AudioService actions and for extras.
     */
    private static final String A = "id.pelrerio.rohman.audio.action.", X = "id.pelrerio.rohman.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Seen seen;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndGivePlaylist() {
        seen = new Seen("id.pelrerio.rohman.broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
        // The device's part: every source plays for 1 s after 10 ms of preparing
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        Intent start = new Intent(A + "START", null, app, AudioService.class).putExtra(X + "PLAYER_TYPE", 0);
        // onBind returns a ServiceBinder, and its serviceRef gives the running service instance.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class, start).create().get()
                .onBind(start)).serviceRef.get();
        service.onStartCommand(start, 0, 1);
        playlist = playlist("Audio260751/playlist");
        service.setPlaylist(playlist);
    }

    /**
     * Builds a fresh playlist from the same resources each time; the shuffle test uses a second
     * one as the unshuffled order to compare with.
     */
    static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = id;
        expander.ownerClassName = "id.pelrerio.rohman.Audio260751";
        return expander.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio260751_track_files,
                R.array.Audio260751_track_titles, R.array.Audio260751_track_descriptions,
                R.array.Audio260751_track_types).build();
    }

    private void send(String action, int index) {
        // Every command from send uses start id 2; the start command in setUp used 1.
        service.onStartCommand(new Intent(A + action, null, app, AudioService.class).putExtra(X + "TRACK_INDEX", index), 0, 2);
    }

    private static void elapse(int millis) {
        // Moves the main looper's clock forward and runs the tasks due in that time, such as the
        // end of preparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAssetFileAndStream() {
        String[] titles = {"Chime", "Stand-in Song One", "Stand-in Radio"};
        for (int i = 0; i < 3; i++) {
            send("PLAY", i);
            // Each PLAY reports the track change, Preparing and new text first; Playing follows 10
            // ms of preparing later.
            assertEquals("TRACK_CHANGED STATE_CHANGED:Preparing NOW_PLAYING_TEXT_CHANGED", seen.take());
            elapse(20);
            assertEquals("STATE_CHANGED:Playing", seen.take());
            assertEquals(titles[i], service.getNowPlayingText());
            assertEquals(i, playlist.getCurrentIndex());
            // Only the third track, the radio, counts as streaming.
            assertEquals(i == 2, service.isStreaming());
        }
        assertEquals(AudioService.State.Playing, playlist.playerState);
    }

    @Test
    public void playsCachedDownloadFromItsFile() {
        List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 10);
        });
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(playlist.getItemUri(1), "/cache/song.wav");
        cache.setDownloaded(playlist.getItemUri(1), true);
        // Registering the map under this name lets the service find track 1's local file; the
        // finally block removes it so other tests see no cached copy.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            send("PLAY", 1);
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
        // The first source handed to the player is the cached file, not the track's URL.
        assertEquals(DataSource.toDataSource("/cache/song.wav"), sources.get(0));
    }

    @Test
    public void pauseStopNextPrevAndSeek() {
        send("PLAY", 1);
        elapse(20);
        // Seeking to 400 ms and letting 100 ms pass gives position 500.
        service.seekTo(400);
        elapse(100);
        assertEquals(500, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // PLAY on the paused track resumes from where it stopped, not from the start.
        send("PLAY", 1);
        elapse(20);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 500);
        service.setResumeOnStart(false);
        // With resume off, PLAY on the current track prepares it again.
        send("PLAY", 1);
        assertEquals(AudioService.State.Preparing, service.getState());
        // NEXT wraps from the last track to the first, and PREV wraps back.
        send("NEXT", -1);
        assertEquals(2, playlist.getCurrentIndex());
        send("NEXT", -1);
        assertEquals(0, playlist.getCurrentIndex());
        send("PREV", -1);
        assertEquals(2, playlist.getCurrentIndex());
        // Discards the broadcasts so far, so the next take shows only what STOP sends.
        seen.take();
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals("STATE_CHANGED:Stopped", seen.take());
    }

    @Test
    public void movesOnAtTrackEndByRepeatAndShuffle() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // ONE_TRACK restarts track 1 at its end; ALL_TRACKS goes from the last track back to 0;
        // OFF stops after the last track.
        elapse(1100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        elapse(1100);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        elapse(1100);
        assertTrue(service.isStopped());
        // Shuffled, every track plays once from the chosen one, then it stops
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Playlist sequence = playlist("Audio260751/playlist");
        send("PLAY", 1);
        StringBuilder played = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            played.append(playlist.getCurrentIndex());
            elapse(1100);
        }
        assertTrue(service.isStopped());
        // Starts from the chosen track 1 and also plays 0 and 2 before stopping.
        assertTrue(played.toString().startsWith("1") && played.indexOf("0") > 0 && played.indexOf("2") > 0);
        // The shuffled order differs from the order of the freshly built playlist.
        assertFalse(playlist.hasSameOrder(sequence));
    }

    @Test
    public void unplayableTrackGivesError() {
        // Preparing track 1's URL throws, which gives Stopped and ERROR at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/song.wav"), new IOException("no"));
        send("PLAY", 1);
        assertEquals("STATE_CHANGED:Stopped ERROR", seen.take());
        // A folder that does not exist makes the asset track fail; the error message names the
        // track by its title.
        playlist.folder = "missing";
        send("PLAY", 0);
        elapse(20);
        assertEquals(service.getString(R.string.unable_to_play, "Chime"),
                seen.intents.get(seen.intents.size() - 1).getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationOpensOwnerScreen() {
        send("PLAY", 0);
        elapse(20);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        // The notification's content intent opens the owner screen and marks that it came from the
        // notification.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("id.pelrerio.rohman.Audio260751", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    private static void run(Intent intent) {
        // Runs the intent service's work on this thread, so its results are in place when run
        // returns.
        Robolectric.buildIntentService(Audio260751_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void playOfUnheldPlaylistWaitsForItsLoad() {
        String id = "Audio260751/saved", file = "Audio260751_playlist.json";
        Intent load = Audio260751_PlaylistManager.createLoadIntent(app, file);
        Intent play = new Intent(A + "PLAY", null, app, AudioService.class).putExtra(X + "TRACK_INDEX", 2)
                .putExtra(X + "PLAYLIST_ID", id).putExtra(X + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        // The playlist with this id is not held, so instead of playing the service starts the
        // given load intent.
        service.onStartCommand(play, 0, 3);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        run(sent);
        // The file is not there, so the load reports NOT_FOUND and the service stays stopped.
        elapse(20);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio260751_PlaylistManager.getStatus(app));
        assertTrue(service.isStopped());
        // The screen then expands that playlist (unsaved): the service plays the expanded tracks
        Audio260751_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(id, "Saved").build());
        Intent expand = new Intent(Audio260751_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app,
                Audio260751_PlaylistManager.class);
        String[] names = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        int[] arrays = {R.array.Audio260751_track_files, R.array.Audio260751_track_titles,
                R.array.Audio260751_track_descriptions, R.array.Audio260751_track_types};
        // Passes the four resource arrays the expanded playlist is built from.
        for (int i = 0; i < 4; i++) expand.putExtra("id.pelrerio.rohman.PlaylistManager.extra." + names[i] + "_RES_ID", arrays[i]);
        run(expand.putExtra("id.pelrerio.rohman.PlaylistManager.extra.FILENAME", file));
        elapse(20);
        // After the expand, the service takes that playlist and plays track 2, the radio.
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Stand-in Radio", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
