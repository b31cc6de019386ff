/*
 * The three static collections are shared state: host() resets services and delivered, open()
 * records screens, settle() pushes started intents into the one instance per service class, and
 * leave() tears it all down. host() must run before a screen is opened so its binds resolve to
 * those instances. launch picks the screen class from the screen system property, waits until the
 * track title is no longer the no_track text, then prints the toolbar title, rows and time.
 */
package id.pelrerio.rohman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import id.pelrerio.rohman.stub.StandInServer;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts a screen the way Android does, here under Robolectric, and prints what it shows. Not part of
 * the test run:
 * {@code mvn -q -B test -Dtest=ScreenLauncher -Dscreen=Audio260751} (or -Dscreen=Audio260767)
 * <p>
 * It does the host's part: the stand-in server on 8765 for the remote tracks, the services the screen
 * binds or starts created and handed their intents, and every media source known to the player as a
 * 30-second track (the device's part). Its static helpers serve the screen tests as well.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

    /**
     * Keyed by class name, so a bind and a later start of the same service reach one instance.
     */
    static final Map<String, Service> services = new HashMap<>();
    static final List<ActivityController<?>> screens = new ArrayList<>();
    /** The intents the host handed to services, in order. */
    static final List<Intent> delivered = new ArrayList<>();

    /** The running instance of a service, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        // Creates the service on first request and keeps it, so later deliveries call
        // onStartCommand on that same instance.
        Service s = services.get(type.getName());
        if (s == null) {
            s = Robolectric.buildService(type).create().get();
            services.put(type.getName(), s);
        }
        return type.cast(s);
    }

    /** Lets the screens bind AudioService and AudioCacheService, and lets the player play any source. */
    static void host() {
        services.clear();
        delivered.clear();
        // Every source reports a 30000 ms duration with no preparation delay, so playback never
        // waits on real media.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent audio = new Intent(app, AudioService.class);
        // The binder comes from the instance that service() keeps, so the screen is bound to the
        // object that settle() later gives its start intents.
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(),
                service(AudioService.class).onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    /** A screen created, started and resumed, as Android starts it. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** Ends what the run started, screens then services, so no receiver outlives it. */
    static void leave() {
        for (ActivityController<?> screen : screens) {
            // Only screens that are still live are paused, stopped and destroyed; services then
            // get onDestroy directly, since no host stops them.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** The stand-in server on 8765 serving stubs/media; waits up to 60 s for the port to be free. */
    static StandInServer server(String title) throws Exception {
        // Retries every 200 ms and rethrows on the 301st bind failure, which is about 300 × 200 ms
        // = 60 s.
        for (int i = 0; ; i++) {
            try {
                return new StandInServer(8765, new File("stubs/media"), 10, 128, title).start();
            } catch (java.net.BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Hands every started service its intent and runs the main looper, until done or 5 seconds pass. */
    static boolean settle(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 5000;
        // startId keeps rising across all deliveries in one settle, so each onStartCommand gets
        // its own id.
        int startId = 0;
        while (true) {
            Intent i;
            // Inner loop drains every intent started so far; the outer loop repeats because idling
            // the looper can start more.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists binds among the started services; the two bound services are
                // always started with an action.
                if (i.getAction() == null && (i.getComponent().getClassName().endsWith(".AudioService")
                        || i.getComponent().getClassName().endsWith(".AudioCacheService"))) {
                    continue;
                }
                delivered.add(i);
                service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(i, 0, ++startId);
            }
            // Runs the work posted to the main thread, such as broadcasts and callbacks, so the
            // screen can react to what the services did.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                // done is evaluated again here, so a deadline exit still returns the actual state
                // rather than false.
                return done.getAsBoolean();
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the screen's rows as laid out on a 480x800 display. */
    static String rows(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out at 480x800 so the RecyclerView creates its rows;
        // only rows that fit in that height are listed.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText()).append('\n');
        }
        return sb.toString();
    }

    static String text(Activity screen, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    @Test
    public void launch() throws Exception {
        StandInServer server = server("Stand-in Radio");
        try {
            host();
            Class<? extends Activity> type = Class.forName("id.pelrerio.rohman."
                    + System.getProperty("screen", "Audio260751")).asSubclass(Activity.class);
            Activity screen = open(type, null).get();
            // The wait ends once a track title replaces the no_track text, or after 5 seconds.
            settle(() -> !text(screen, R.id.track_title).equals(screen.getString(R.string.no_track)));
            System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            System.out.print("Rows:\n" + rows(screen));
            System.out.println("Now playing: " + text(screen, R.id.track_title)
                    + " [" + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total) + "]");
        } finally {
            leave();
            server.stop();
        }
    }
}
