/*
 * Runs Audio260767 under Robolectric against a local HTTP media server on port 8765. It checks the
 * playlist that the screen's PlaylistManager loads, expands and saves, the controls and mode
 * toggles, sharing, the row context menu's cache actions, the track info dialog and how it
 * survives a rotation, and setting a track as a system sound. This file keeps its own settle,
 * which plays the part of the system. It takes each started service intent, records it in
 * delivered, hands it to the right service and then runs the main looper. Assertions then count
 * delivered actions, compare the rows shown and read AudioService state. serve starts the server
 * before each test, and stop tears the screen, services and server down after it.
 */
package id.pelrerio.rohman;

import static id.pelrerio.rohman.ScreenLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import java.util.ArrayList;
import java.util.List;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import id.pelrerio.rohman.stub.StandInServer;
import java.io.File;
import java.net.BindException;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Audio260767's expanded list, controls, menus, cache, track info and rotation, from the screen as
 * Robolectric starts it with its services. */
@RunWith(RobolectricTestRunner.class)
public class Audio260767Test {
    /**
     * Action prefix of the playlist manager; count(PREFIX + "LOAD") and the like count how many
     * load, expand or save requests were delivered.
     */
    static final String PREFIX = "id.pelrerio.rohman.Audio260767.PlaylistManager.action.";
    /**
     * Action prefix of the cache service's DOWNLOAD and DELETE intents, counted the same way.
     */
    static final String CACHE = "id.pelrerio.rohman.AudioCache.action.";
    /**
     * URI of the track in row 1, which tapping, sharing and the cache entries act on.
     */
    static final String SONG2 = "http://localhost:8765/song2.wav";
    /**
     * All five rows in order once the playlist is expanded; listed waits for exactly this text, so
     * a partial list never passes.
     */
    static final String ROWS = "Chime\nStand-in Song Two\nStand-in Song One\nStand-in Song Two\nStand-in Radio\n";
    StandInServer server;
    Application app;
    ActivityController<Audio260767> controller;
    Audio260767 screen;
    AudioService audio;

    /** The stand-in server on 8765, waiting (bounded) while another run holds the port. */
    @Before
    public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // a static registry
        AudioCacheService.registerCacheMap("Audio260767_cache.dat", null);
        // Retries every 300 ms for up to 180000 ms, three minutes; a BindException after that
        // deadline, and any other failure at once, escapes to fail the test.
        for (long end = System.currentTimeMillis() + 180000; server == null; Thread.sleep(300)) {
            try {
                server = new StandInServer(8765, new File("stubs/media"), 10, 128, "Morning Song").start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** The screen and services end: LocalBroadcastManager outlives a test. */
    @After
    public void stop() {
        // Only a live screen is taken through pause, stop and destroy, so a screen a test already
        // destroyed is not driven through its lifecycle a second time.
        if (controller != null && !screen.isDestroyed()) controller.pause().stop().destroy();
        leave();
        server.stop();
    }

    void launch(Intent intent) throws Exception {
        // The previous screen is destroyed but leave is not called, so delivered keeps its entries
        // across launches in one test until the test clears it; the counts below rely on that.
        if (controller != null) controller.pause().stop().destroy();
        host();
        audio = service(AudioService.class);
        // setup takes the new screen through create, start and resume before the first settle.
        controller = Robolectric.buildActivity(Audio260767.class, intent).setup();
        screen = controller.get();
        settle(() -> true);
    }

    static Intent quiet() {
        return new Intent().putExtra("fromNotification", true);
    }

    /** Hands the started services their intents one by one as Android would (an IntentService's on its
     * worker), running the main looper after each, until done or 10 seconds pass. */
    boolean settle(BooleanSupplier done) throws Exception {
        // Deadline of 10000 ms; the condition is checked after every looper pass, whether or not
        // an intent was handed over.
        long end = System.currentTimeMillis() + 10000;
        for (int id = 0; ; ) {
            Intent i = shadowOf(app).getNextStartedService();
            if (i == null) {
                // With no intent waiting, it sleeps 20 ms so work on other threads, such as the
                // server's replies, can progress before the looper runs.
                Thread.sleep(20);
            } else {
                // The intent's component names the service class, and the branches below pick the
                // handler by that type.
                Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                delivered.add(i);
                if (type == Audio260767_PlaylistManager.class) {
                    // An IntentService gets a fresh instance, and its onHandleIntent runs here on
                    // the test thread, in the order the intents were started.
                    Robolectric.buildIntentService(Audio260767_PlaylistManager.class, i).create().get().onHandleIntent(i);
                } else if (type == SetRingtoneService.class) {
                    Robolectric.buildIntentService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
                } else if (i.getAction() != null || type != AudioCacheService.class) { // not its bind
                    // Every other service gets onStartCommand on its single instance, with a start
                    // id that begins at 1 and grows with each start delivered.
                    service(type).onStartCommand(i, 0, ++id);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // done is read again for the return value, so an exit on the deadline reports the
            // condition's current state.
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return done.getAsBoolean();
        }
    }

    int count(String action) {
        // Counts by action alone, over every intent recorded since the last delivered.clear().
        return (int) delivered.stream().filter(i -> action.equals(i.getAction())).count();
    }

    boolean listed() throws Exception {
        return settle(() -> rows(screen).equals(ROWS));
    }

    boolean playing(int index) throws Exception {
        // Passes only when the service is playing and has this index current in its own playlist.
        return settle(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == index);
    }

    String text(int id) {
        return ScreenLauncher.text(screen, id);
    }

    Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void opensByExpandingAndSavingThenLoadsTheSavedPlaylist() throws Exception {
        launch(quiet());
        assertEquals(screen.getString(R.string.Audio260767_activity_title), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        // No saved playlist: the load finds none and the screen expands it, showing progress.
        assertEquals(1, count(PREFIX + "LOAD"));
        // The refresh item's expanded action view is the progress shown while the expansion runs;
        // it collapses once the rows arrive.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(listed());
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(1, count(PREFIX + "EXPAND"));
        // The expanded playlist was saved to PLAYLIST_FILENAME, which the second launch finds.
        assertTrue(app.getFileStreamPath(Audio260767.PLAYLIST_FILENAME).exists());
        // A fresh saved playlist is loaded, not expanded.
        delivered.clear();
        launch(quiet());
        assertTrue(listed());
        assertEquals(0, count(PREFIX + "EXPAND"));
        assertEquals(1, count(PREFIX + "LOAD"));
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aFailedExpansionEndsTheProgressToo() throws Exception {
        launch(quiet());
        // The server goes away while the expansion is still pending, so the manager records
        // ERROR_EXPANDING and the screen keeps no playlist, yet the progress still ends.
        server.stop();
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(settle(() -> !menu().findItem(R.id.refresh).isActionViewExpanded()));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio260767_PlaylistManager.readStatus(screen));
        assertNull(ReflectionHelpers.getField(screen, "playlist"));
    }

    @Test
    public void aStaleListTheRefreshItemAndReturningExpandAgain() throws Exception {
        launch(quiet());
        assertTrue(listed());
        // A day old (after the save the screen makes on leaving): stale, expanded again.
        controller.pause().stop().destroy();
        controller = null;
        settle(() -> count(PREFIX + "SAVE") == 1);
        // Backdates the saved file by 90000000 ms, 25 hours, which makes the next launch treat it
        // as stale.
        app.getFileStreamPath(Audio260767.PLAYLIST_FILENAME).setLastModified(System.currentTimeMillis() - 90000000L);
        delivered.clear();
        launch(quiet());
        assertTrue(listed());
        assertEquals(1, count(PREFIX + "EXPAND"));
        // The refresh item starts a second expansion and shows the progress until that expansion
        // ends.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(settle(() -> count(PREFIX + "EXPAND") == 2 && !menu().findItem(R.id.refresh).isActionViewExpanded()));
        // Back on the screen after a save: a load if stale; after an expand not saved: an expand.
        controller.pause().stop().restart().resume();
        // Coming back after the refresh's save sends a second LOAD rather than an expansion.
        assertTrue(settle(() -> count(PREFIX + "LOAD") == 2));
        // Sets the manager's stored status in its own preference file; commit writes it before the
        // next return reads it, which then sends the third EXPAND.
        app.getSharedPreferences("id.pelrerio.rohman.Audio260767.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        controller.pause().stop().restart().resume();
        assertTrue(settle(() -> count(PREFIX + "EXPAND") == 3));
    }

    @Test
    public void aLaunchAutoplaysTheFirstOrTheAskedTrackButNotFromTheNotification() throws Exception {
        launch(new Intent());
        assertTrue(listed());
        assertTrue(playing(0));
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        // Launched without waiting for the list; playing(1) waits until the expanded playlist
        // lands and index 1 plays.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(playing(1));
        launch(quiet());
        assertTrue(listed());
        assertFalse(audio.isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        launch(quiet());
        assertTrue(listed());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        assertTrue(playing(1));
        assertEquals(SONG2, audio.getCurrentItem().uri);
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(30000, bar.getMax());
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(bar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void buttonsMenuAndSeekBarDriveTheService() throws Exception {
        launch(new Intent());
        // Before the expanded playlist arrives there is none: prev and next toast.
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Autoplay still starts track 0 once the expansion lands.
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
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        assertTrue(settle(() -> audio.getCurrentPosition() >= 5000));
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        assertTrue(settle(() -> audio.isStopped()));
        // With the service on another playlist, next only moves this list's selection.
        Playlist mine = ReflectionHelpers.getField(screen, "playlist");
        audio.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        int selected = mine.getCurrentIndex();
        screen.findViewById(R.id.next).performClick();
        // Only the looper is run here, not settle, so no service intent is handed over; the
        // selection still moves.
        ShadowLooper.idleMainLooper();
        assertEquals(selected + 1, mine.getCurrentIndex());
        assertFalse(audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatCycleTheirModesStoreThemAndTheServiceFollows() throws Exception {
        launch(quiet());
        assertTrue(listed());
        screen.findViewById(R.id.play).performClick();
        assertTrue(playing(0));
        SharedPreferences prefs = screen.getSharedPreferences("id.pelrerio.rohman.AudioActivity", 0);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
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
        // A second tap turns shuffle back to SEQUENTIAL with its own toast, so the shuffle
        // indicator toggles between two states.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // The options menu sets a mode and shows the stored ones checked.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndGoToCurrentToasts() throws Exception {
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(playing(1));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, audio.getNowPlayingText()) + " " + SONG2,
                sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheServiceIsBoundItsFilesSetAndTheStateTaskRuns() throws Exception {
        launch(quiet());
        assertTrue(listed());
        // Both cache files are named in the delivered intents, and only the screen's own file
        // carries MERGE_AND_DELETE set to true.
        assertTrue(delivered.stream().anyMatch(i -> "audio_cache.dat".equals(i.getStringExtra("id.pelrerio.rohman.extra.FILENAME"))));
        assertTrue(delivered.stream().anyMatch(i -> "Audio260767_cache.dat".equals(i.getStringExtra("id.pelrerio.rohman.extra.FILENAME"))
                && i.getBooleanExtra("id.pelrerio.rohman.extra.MERGE_AND_DELETE", false)));
        // An entry left PLAYING is not the service's current track: the task run on connecting stops it.
        AudioCacheService cache = service(AudioCacheService.class);
        cache.setStatus(SONG2, CacheItem.CacheStatus.PLAYING);
        // Going through pause, stop, restart and resume makes the same screen connect to the cache
        // service again.
        controller.pause().stop().restart().resume();
        assertTrue(settle(() -> cache.getCacheItem(SONG2).status == CacheItem.CacheStatus.STOPPED));
    }

    /** Chooses an entry of the context menu a long press on the row opens; false when it has none. */
    boolean choose(int row, int entry) {
        rows(screen);
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
        // The context menu shows as a platform AlertDialog whose list holds the MenuItems; entries
        // are matched by title text, and an entry that is not there leads to dismiss and false.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (screen.getString(entry).equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                return list.performItemClick(null, i, i);
            }
        }
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }

    /** The track info dialog once it shows the given title. */
    Dialog info(String title) throws Exception {
        // Waits through settle for a support AlertDialog that is showing and whose title field
        // reads the given title; the ProgressDialog shown during a lookup never matches.
        assertTrue(settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && title.equals(field(R.id.title_text))));
        return ShadowDialog.getLatestDialog();
    }

    void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String field(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as null, so assertNull means the dialog hid that line; a visible
        // but empty field would read as an empty string.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    @Test
    public void trackInfoShowsTheLookedUpFieldsOfThatTrackOnly() throws Exception {
        launch(quiet());
        assertTrue(listed());
        // Row 4 is the live stream; the lookup first shows a ProgressDialog.
        assertTrue(choose(4, R.string.audio_context_menu_track_info));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The stream's title is the item's title, a blank line, then the song name the server was
        // started with in serve.
        info("Stand-in Radio\n\nMorning Song");
        // The max listeners of 10 and the bitrate of 128 are the values passed to the server in
        // serve.
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 10\nBitrate: 128 kbps",
                field(R.id.shoutcast_text));
        assertNull(field(R.id.artist_text));
        assertEquals("A live stream", field(R.id.description_text));
        closeInfo();
        // A file's own info replaces the stream's fields.
        ShadowMediaMetadataRetriever.addMetadata(SONG2, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song Two");
        ShadowMediaMetadataRetriever.addMetadata(SONG2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(SONG2, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertTrue(choose(1, R.string.audio_context_menu_track_info));
        info("Song Two");
        assertEquals("Band", field(R.id.artist_text));
        assertEquals("1999", field(R.id.year_text));
        // An album tag was never added, so that line stays hidden.
        assertNull(field(R.id.album_text));
        assertNull(field(R.id.shoutcast_text));
        closeInfo();
        // An asset without info shows its item's title and description, not the file's fields.
        assertTrue(choose(0, R.string.audio_context_menu_track_info));
        info("Chime");
        assertNull(field(R.id.artist_text));
        assertNull(field(R.id.year_text));
        assertEquals("A short chime shipped with the app", field(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() throws Exception {
        launch(quiet());
        assertTrue(listed());
        List<Runnable> held = new ArrayList<>();
        // Sends AsyncTask work to held, so the lookup does not run until the test runs it by hand.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertTrue(choose(4, R.string.audio_context_menu_track_info));
        TrackInfoTask<?, ?> task = ReflectionHelpers.getField(screen, "pendingTask");
        // Cancelling the ProgressDialog must cancel the pending task and clear pendingItem.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertNull(ReflectionHelpers.getField(screen, "pendingItem"));
        // Running the held work after the cancellation must not bring up the info AlertDialog.
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void aRotationKeepsTheInfoDialogItsFieldsAndScrollAndRestartsARunningLookup() throws Exception {
        launch(quiet());
        assertTrue(listed());
        assertTrue(choose(4, R.string.audio_context_menu_track_info));
        // The decor view is measured at 480 by 120 px and laid out, so the scroll view has a real
        // height and scrollTo can move it by 30.
        View content = info("Stand-in Radio\n\nMorning Song").getWindow().getDecorView();
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 120);
        content.findViewById(R.id.scrollview).scrollTo(0, 30);
        // recreate destroys and rebuilds the screen as a configuration change does; the dialog
        // must come back with the same fields and trackInfoScrollY still 30.
        screen = controller.recreate().get();
        info("Stand-in Radio\n\nMorning Song");
        assertEquals("A live stream", field(R.id.description_text));
        assertEquals(30, (int) ReflectionHelpers.getField(screen, "trackInfoScrollY"));
        closeInfo();
        // A lookup still running when the screen turns is started again by the new screen.
        assertTrue(listed());
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // With the executor held, the row-1 lookup is still pending when the screen is recreated;
        // the new screen's lookup then runs with the held work and shows row 1's info.
        assertTrue(choose(1, R.string.audio_context_menu_track_info));
        screen = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        held.forEach(Runnable::run);
        info("Stand-in Song Two");
        assertEquals("A file on the server", field(R.id.description_text));
    }

    /** The write-settings grant (an app op); external storage mounted. */
    void canWrite(boolean allowed) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED denies the write-settings op and MODE_ALLOWED grants it, for this app's uid
        // and package.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void grantStorage(int requestCode) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded first, then the result callback is called by hand with the
        // screen's own request code, since Robolectric does not answer permission requests itself.
        screen.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void setAsSoundAsksForTheGrantsThenTheServiceSetsIt() throws Exception {
        launch(quiet());
        assertTrue(listed());
        canWrite(false);
        // Row 0 is the asset; with write settings denied, the entry first shows the explanation
        // dialog.
        assertTrue(choose(0, R.string.audio_context_menu_ringtone));
        // The write-settings explanation leads to the system screen; the request goes on on return.
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                field(android.R.id.message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:id.pelrerio.rohman", settings.getDataString());
        canWrite(true);
        // After the grant is turned on, the result comes back with the same intent, and the screen
        // goes on to the storage request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Without the storage grant the system request comes first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        grantStorage(code);
        Seen seen = new Seen("id.pelrerio.rohman.SetRingtoneService.", "RINGTONE_SET", "ERROR");
        // The ringtone service is an IntentService, so settle runs its onHandleIntent on this
        // thread before the check.
        assertTrue(settle(() -> !seen.intents.isEmpty()));
        assertEquals("RINGTONE_SET", seen.take());
        // A default ringtone URI is now set on the device.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setAsSoundRationaleAndItsToasts() throws Exception {
        launch(quiet());
        assertTrue(listed());
        canWrite(true);
        // A rationale before the system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(choose(4, R.string.audio_context_menu_alarm_sound));
        // With a rationale due, nothing is requested until the explanation's positive button is
        // pressed.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals(screen.getString(R.string.file_save_permission_request), field(android.R.id.message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        grantStorage(shadowOf(screen).getLastRequestedPermission().requestCode);
        // Row 4 is the live stream, which cannot be set as a sound, so the toast names the alarm
        // sound instead.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, even the asset in row 0 cannot be set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device without telephony: no ringtone entry, and a ringtone request toasts.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(0, R.string.audio_context_menu_ringtone));
        // Calling onContextItemSelected directly with group 1 still reaches the ringtone request,
        // which toasts on a device without a phone.
        screen.onContextItemSelected(item(1, 0));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackSendsItsListeningToText() throws Exception {
        launch(quiet());
        assertTrue(listed());
        AudioItem song = ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(1);
        // Fields set on the screen's own item show in the shared text as (album, artist, year)
        // after the title, followed by the URI.
        song.artist = "Band";
        song.album = "Album";
        song.year = "1999";
        assertTrue(choose(1, R.string.audio_context_menu_share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Stand-in Song Two (Album, Band, 1999) " + SONG2, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    static MenuItem item(int group, int position) {
        // A bare item whose id is the row position and whose group picks the action, so
        // onContextItemSelected can be driven without opening the menu.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void cacheEntriesGoThroughTheBoundCacheService() throws Exception {
        launch(quiet());
        assertTrue(listed());
        AudioCacheService cache = service(AudioCacheService.class);
        // Group 12 on row 1 downloads it; the cache then reports it cached at a path that exists.
        assertTrue(screen.onContextItemSelected(item(12, 1)));
        assertTrue(settle(() -> cache.isCached(SONG2) && new File(cache.getCachedPath(SONG2)).exists()));
        String path = cache.getCachedPath(SONG2);
        // Group 19 deletes it: the file is gone and the entry is no longer marked downloaded.
        assertTrue(screen.onContextItemSelected(item(19, 1)));
        assertTrue(settle(() -> !new File(path).exists() && !cache.getCacheItem(SONG2).downloaded));
        // Download and play: the track plays once downloaded.
        assertTrue(screen.onContextItemSelected(item(11, 2)));
        assertTrue(playing(2));
        assertTrue(cache.isCached("http://localhost:8765/song.wav"));
        // Group 16 pauses, 15 plays row 1, 14 plays row 2, 18 brings the position back under 4000
        // and 17 stops.
        assertTrue(screen.onContextItemSelected(item(16, 2)));
        assertTrue(settle(() -> audio.isPaused()));
        assertTrue(screen.onContextItemSelected(item(15, 1)));
        assertTrue(playing(1));
        assertTrue(screen.onContextItemSelected(item(14, 2)));
        assertTrue(playing(2));
        audio.seekTo(4000);
        assertTrue(screen.onContextItemSelected(item(18, 2)));
        assertTrue(audio.getCurrentPosition() < 4000);
        assertTrue(screen.onContextItemSelected(item(17, 2)));
        assertTrue(settle(() -> audio.isStopped()));
        // A cancel reaches the downloader of a queued download.
        assertTrue(screen.onContextItemSelected(item(12, 3)));
        assertTrue(screen.onContextItemSelected(item(13, 3)));
        assertTrue(settle(() -> count("id.pelrerio.rohman.FileDownloader.action.CANCEL") == 1));
        assertEquals(0, count(CACHE + "DOWNLOAD") + count(CACHE + "DELETE"));
    }

    @Test
    public void cacheEntriesSendTheirIntentsWithoutTheCacheService() throws Exception {
        // The bind fails, so audioCacheService stays null and every cache entry falls back to a
        // started intent.
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, AudioCacheService.class));
        launch(quiet());
        assertTrue(listed());
        assertNull(ReflectionHelpers.getField(screen, "audioCacheService"));
        assertTrue(screen.onContextItemSelected(item(12, 1)));
        AudioCacheService cache = service(AudioCacheService.class);
        assertTrue(settle(() -> cache.isCached(SONG2) && new File(cache.getCachedPath(SONG2)).exists()));
        // The fallback DOWNLOAD carries the source URI and AUTOPLAY set to false for a plain
        // download.
        Intent download = delivered.stream().filter(i -> (CACHE + "DOWNLOAD").equals(i.getAction())).findFirst().get();
        assertEquals(SONG2, download.getStringExtra("id.pelrerio.rohman.extra.FROM_URI"));
        assertFalse(download.getBooleanExtra("id.pelrerio.rohman.extra.AUTOPLAY", true));
        String path = cache.getCachedPath(SONG2);
        assertTrue(screen.onContextItemSelected(item(19, 1)));
        assertTrue(settle(() -> !new File(path).exists()));
        assertEquals(1, count(CACHE + "DELETE"));
        // Download and play: the started cache service downloads it, then the track plays.
        assertTrue(screen.onContextItemSelected(item(11, 2)));
        assertTrue(playing(2));
        // Download and play sends a second DOWNLOAD intent; the first came from the plain download
        // above.
        assertEquals(2, count(CACHE + "DOWNLOAD"));
    }
}
