package id.pelrerio.rohman;

import static id.pelrerio.rohman.ScreenLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

/** Issue 6 and 7 jobs of Audio260767, from the screen as Robolectric starts it with its services. */
@RunWith(RobolectricTestRunner.class)
public class Audio260767Test {
    static final String PREFIX = "id.pelrerio.rohman.Audio260767.PlaylistManager.action.";
    static final String SONG2 = "http://localhost:8765/song2.wav";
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
        for (long end = System.currentTimeMillis() + 180000; server == null; Thread.sleep(300)) {
            try {
                server = new StandInServer(8765, new File("stubs/media"), 10, 128, "Morning Song").start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** The screen is destroyed: LocalBroadcastManager outlives a test. */
    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    void launch(Intent intent) throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        host();
        audio = service(AudioService.class);
        controller = Robolectric.buildActivity(Audio260767.class, intent).setup();
        screen = controller.get();
        settle(() -> true);
    }

    static Intent quiet() {
        return new Intent().putExtra("fromNotification", true);
    }

    /** Hands each started service its intent as Android would (an IntentService's on its worker), runs
     * the main looper, until done or 10 seconds pass. */
    boolean settle(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (int id = 0; ; Thread.sleep(20)) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                delivered.add(i);
                if (type == Audio260767_PlaylistManager.class) {
                    Robolectric.buildIntentService(Audio260767_PlaylistManager.class, i).create().get().onHandleIntent(i);
                } else if (type == SetRingtoneService.class) {
                    Robolectric.buildIntentService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
                } else if (i.getAction() != null) { // not the cache service's bind
                    service(type).onStartCommand(i, 0, ++id);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return done.getAsBoolean();
        }
    }

    int count(String action) {
        return (int) delivered.stream().filter(i -> action.equals(i.getAction())).count();
    }

    boolean listed() throws Exception {
        return settle(() -> rows(screen).equals(ROWS));
    }

    boolean playing(int index) throws Exception {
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
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(listed());
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(1, count(PREFIX + "EXPAND"));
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
    public void aStaleListTheRefreshItemAndReturningExpandAgain() throws Exception {
        launch(quiet());
        assertTrue(listed());
        // A day old (after the save the screen makes on leaving): stale, expanded again.
        controller.pause().stop().destroy();
        controller = null;
        settle(() -> true);
        app.getFileStreamPath(Audio260767.PLAYLIST_FILENAME).setLastModified(System.currentTimeMillis() - 90000000L);
        delivered.clear();
        launch(quiet());
        assertTrue(listed());
        assertEquals(1, count(PREFIX + "EXPAND"));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(settle(() -> count(PREFIX + "EXPAND") == 2 && !menu().findItem(R.id.refresh).isActionViewExpanded()));
        // Back on the screen after a save: a load if stale; after an expand not saved: an expand.
        controller.stop().restart();
        settle(() -> true);
        assertEquals(2, count(PREFIX + "LOAD"));
        app.getSharedPreferences("id.pelrerio.rohman.Audio260767.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        controller.stop().restart();
        settle(() -> true);
        assertEquals(3, count(PREFIX + "EXPAND"));
    }
}
