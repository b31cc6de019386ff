/*
 * Drives Audio260751 under Robolectric with its AudioService and AudioCacheService running. It
 * checks that the list built from the screen's arrays, the playback controls, the options menu,
 * share and the cache binding each act on or mirror the service. Every test calls launch, which
 * first runs leave to clear the previous launch, then starts the host, fetches the AudioService
 * and opens the screen. The After hook runs leave again so nothing carries into the next test.
 * Waits go through settle with a condition, and the assertions read the screen's views and the
 * service's state instead of relying on timing.
 */
package id.pelrerio.rohman;

import static id.pelrerio.rohman.ScreenLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Audio260751's list, controls, menu and cache binding, from the screen as Robolectric starts it with its
 * services. */
@RunWith(RobolectricTestRunner.class)
public class Audio260751Test {
    /**
     * The URI the service reports for the track in row 1; tests compare it with the current item
     * and with the link appended to shared text.
     */
    private static final String SONG = "http://localhost:8765/song.wav";
    /**
     * Kept so the cache test can stop and restart the same screen instead of opening a new one.
     */
    private ActivityController<Audio260751> controller;
    private Audio260751 screen;
    /**
     * Fetched again on every launch, so assertions read the instance from that launch and not one
     * left from an earlier launch.
     */
    private AudioService audio;

    private void launch(Intent intent) throws Exception {
        // Calling leave first lets one test launch several times in a row, as the autoplay test
        // does, without the previous screen and services lingering.
        leave();
        host();
        audio = service(AudioService.class);
        controller = open(Audio260751.class, intent);
        screen = controller.get();
        // The condition is already true, so settle stops after its first pass instead of waiting
        // on a state.
        settle(() -> true);
    }

    @After
    public void end() {
        leave();
    }

    private static Intent quiet() {
        // The fromNotification extra marks a launch that must not autoplay; the other tests use it
        // to start with the service idle.
        return new Intent().putExtra("fromNotification", true);
    }

    private boolean playing(int index) throws Exception {
        // Passes only once the service is playing and has the given index current in its own
        // playlist, so a track still playing from before cannot pass.
        return settle(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == index);
    }

    private String text(int id) {
        return ScreenLauncher.text(screen, id);
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void opensWithTitleControlsAndOneRowATrack() throws Exception {
        launch(quiet());
        assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertEquals("Chime\nStand-in Song One\nStand-in Radio\n", rows(screen));
        // With nothing played yet, the title shows its idle text, which agrees with the service
        // not playing below.
        assertEquals("No track", text(R.id.track_title));
        assertNotNull(menu().findItem(R.id.share));
        // Built from its arrays, the list is not expandable: no refresh item.
        assertNull(menu().findItem(R.id.refresh));
        assertFalse(audio.isPlaying());
    }

    @Test
    public void aLaunchAutoplaysTheFirstOrTheAskedTrackButNotFromTheNotification() throws Exception {
        launch(new Intent());
        assertTrue(playing(0));
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        // Each launch tears the previous one down, so the extra is checked on a fresh screen;
        // index 1 is the second row.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(playing(1));
        launch(quiet());
        assertFalse(audio.isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        launch(quiet());
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        assertTrue(playing(1));
        assertEquals(SONG, audio.getCurrentItem().uri);
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        // A 30-second file: the total reads 0:30 and the bar's max is its length in milliseconds,
        // 30000.
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(30000, bar.getMax());
        // Advancing the main looper by 3000 ms lets the progress updates run; the check accepts
        // anything from 2000 up, not exactly 3000, and then only asks the current-time label to
        // match the bar as TimeFormat prints it.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(bar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void buttonsMenuAndSeekBarDriveTheService() throws Exception {
        launch(new Intent());
        assertTrue(playing(0));
        screen.findViewById(R.id.pause).performClick();
        assertTrue(settle(() -> audio.isPaused()));
        screen.findViewById(R.id.play).performClick();
        assertTrue(settle(() -> audio.isPlaying()));
        screen.findViewById(R.id.next).performClick();
        assertTrue(playing(1));
        screen.findViewById(R.id.prev).performClick();
        assertTrue(playing(0));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 5000 ms shows as 0:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        assertTrue(settle(() -> audio.getCurrentPosition() >= 5000));
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        assertTrue(settle(() -> audio.isStopped()));
        // With the service on another playlist, next only moves this list's selection.
        Playlist mine = ReflectionHelpers.getField(screen, "playlist");
        // Puts a playlist other than the screen's on the service, so the screen's next button has
        // no matching service playlist to drive.
        audio.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        int selected = mine.getCurrentIndex();
        screen.findViewById(R.id.next).performClick();
        settle(() -> true);
        // The screen's own selection moves by exactly one, while the service stays stopped from
        // the stop item above.
        assertEquals(selected + 1, mine.getCurrentIndex());
        assertFalse(audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatCycleTheirModesStoreThemAndTheServiceFollows() throws Exception {
        launch(quiet());
        // The modes are stored under the AudioActivity preference file, not one named after this
        // screen; both screens in these tests read it there.
        SharedPreferences prefs = screen.getSharedPreferences("id.pelrerio.rohman.AudioActivity", 0);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        // Three taps walk repeat from OFF through ONE_TRACK and ALL_TRACKS back to OFF, each with
        // its own toast, service mode and stored enum name.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The options menu sets a mode and shows the stored ones checked.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        // Its result is not asserted; the mode check below shows the click took effect.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Called by hand so the checked states are refreshed from the stored modes before they are
        // read.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndGoToCurrentToasts() throws Exception {
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(playing(1));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string filled with the now-playing text, then a
        // space and the playing track's URI.
        assertEquals(screen.getString(R.string.listening_to, audio.getNowPlayingText()) + " " + SONG,
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // Without a prepared service: the list's current item (an asset has no link), else the default text.
        launch(quiet());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, DefaultTextHelper.getDefaultText(screen,
                DefaultTextHelper.getDefaultTextId(screen))), shadowOf(screen).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
        ((Playlist) ReflectionHelpers.getField(screen, "playlist")).setCurrentIndex(0);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        // The quiet launch left the service with no current track, so go-to-current only toasts.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheServiceIsBoundItsFilesSetAndTheStatusTaskRuns() throws Exception {
        // Registered before launch so the shared cache file is expected among the FILENAME extras
        // the screen's intents carry.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        launch(quiet());
        assertTrue(delivered.stream().anyMatch(i -> "audio_cache.dat".equals(
                i.getStringExtra("id.pelrerio.rohman.extra.FILENAME"))));
        // Only the screen's own cache file is expected with MERGE_AND_DELETE set to true.
        assertTrue(delivered.stream().anyMatch(i -> "Audio260751_cache.dat".equals(
                i.getStringExtra("id.pelrerio.rohman.extra.FILENAME"))
                && i.getBooleanExtra("id.pelrerio.rohman.extra.MERGE_AND_DELETE", false)));
        // An entry left PLAYING is not the service's current track: the task run on connecting stops it.
        AudioCacheService cache = service(AudioCacheService.class);
        cache.setStatus(SONG, CacheItem.CacheStatus.PLAYING);
        // Stopping and restarting the same screen makes it connect to the cache service again,
        // which is what runs the task.
        controller.stop().restart();
        assertTrue(settle(() -> cache.getCacheItem(SONG).status == CacheItem.CacheStatus.STOPPED));
    }
}
