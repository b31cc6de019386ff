package id.pelrerio.rohman;

import static id.pelrerio.rohman.ScreenLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import id.pelrerio.rohman.stub.StandInServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Audio260751's row context menu from a long press, and its state across rotation. */
@RunWith(RobolectricTestRunner.class)
public class Audio260751MenuTest {
    /**
     * The song row's uri; the registered metadata, the shared text and the cache assertions are
     * all keyed by it.
     */
    private static final String SONG = "http://localhost:8765/song.wav";
    private StandInServer server;
    private ActivityController<Audio260751> controller;
    private Audio260751 screen;

    @Before
    public void launch() throws Exception {
        // The server reports "Morning Song", which the live stream's info dialog shows below the
        // station title.
        server = server("Morning Song");
        host();
        // The controller is kept so tests can recreate the screen the way a rotation does.
        controller = open(Audio260751.class, new Intent().putExtra("fromNotification", true));
        screen = controller.get();
        // An always-true condition is used as a plain wait so pending work runs before each test
        // starts.
        settle(() -> true);
    }

    @After
    public void stop() {
        leave();
        server.stop();
    }

    /**
     * SetRingtoneService sends its broadcasts with CATEGORY_DEFAULT, so a filter without that
     * category would not match them.
     */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** The write-settings grant, an app op. */
    private void canWrite(boolean allowed) {
        // MODE_ERRORED denies the grant; it is set for the app's own uid and package, which is
        // what the screen checks.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The context menu a long press on the row opens, as its entries' titles. */
    private ListView longPress(int row) {
        rows(screen);
        // row indexes the RecyclerView's laid-out children, which matches the playlist position
        // while every row is on screen.
        View view = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row);
        // performLongClick is true only when the long press was handled, here by the context menu
        // listener the adapter set on the row.
        assertTrue(view.performLongClick());
        // The context menu appears as a platform AlertDialog whose list holds the MenuItems.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> entries(int row) {
        ListView list = longPress(row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()));
        }
        // Dismissed so the next long press opens its own menu dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    private void choose(int row, int entry) {
        ListView list = longPress(row);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by title, so a test names the string resource rather than a
            // position that shifts when entries are left out.
            if (screen.getString(entry).equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                // performItemClick runs the menu's handling for entry i as a tap would.
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no entry " + screen.getString(entry));
    }

    /** The track info dialog once it shows the given title. */
    private Dialog info(String title) throws Exception {
        // Waits for an AlertDialog with this title, since the lookup finishes in the background
        // after a progress dialog has shown.
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && title.equals(field(R.id.title_text)));
        assertEquals(title, field(R.id.title_text));
        return ShadowDialog.getLatestDialog();
    }

    private static String field(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Three outcomes: "no field" when the dialog lacks the view, null when the view is hidden,
        // otherwise its text; so assertNull means the dialog hid that field.
        return view == null ? "no field" : view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    @Test
    public void trackInfoShowsTheLookedUpFieldsOfEachKindOfTrack() throws Exception {
        // Row 2 is the live stream, whose info needs a request to the server, so a progress dialog
        // shows first.
        choose(2, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        info("Stand-in Radio\n\nMorning Song").dismiss();
        assertTrue(field(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));
        assertTrue(field(R.id.shoutcast_text).endsWith("Max listeners: 10\nBitrate: 128 kbps"));
        assertNull(field(R.id.artist_text));
        assertEquals("A live stream", field(R.id.description_text));
        // Metadata is registered for SONG before the song row's lookup, so the dialog shows "Song
        // One" instead of the item's own title.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song One");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(1, R.string.audio_context_menu_track_info);
        info("Song One").dismiss();
        assertEquals("Band", field(R.id.artist_text));
        assertEquals("1999", field(R.id.year_text));
        // No album was registered, so that field is hidden, and a file has no Shoutcast field.
        assertNull(field(R.id.album_text));
        assertNull(field(R.id.shoutcast_text));
        // An asset without metadata shows the item's own title and description.
        choose(0, R.string.audio_context_menu_track_info);
        info("Chime");
        assertNull(field(R.id.artist_text));
        assertEquals("A short chime shipped with the app", field(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() throws Exception {
        choose(2, R.string.audio_context_menu_track_info);
        // lookupTask and pendingItem are the screen's private fields for the running lookup and
        // the track it belongs to.
        TrackInfoTask<?, ?> task = ReflectionHelpers.getField(screen, "lookupTask");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Calls the progress dialog's cancel listener directly, as a back press would.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        assertTrue(task.isCancelled());
        assertTrue(settle(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED));
        // A cancelled lookup shows no info dialog and leaves no pending track.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(ReflectionHelpers.getField(screen, "pendingItem"));
    }

    @Test
    public void aRotationKeepsTheDialogAndRestartsARunningLookup() throws Exception {
        // Eighty lines of description make the dialog's scroll view long enough to scroll by 50
        // pixels.
        String description = String.join("\n", java.util.Collections.nCopies(80, "A live stream"));
        ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(2).description = description;
        choose(2, R.string.audio_context_menu_track_info);
        info("Stand-in Radio\n\nMorning Song").findViewById(R.id.scrollview).scrollTo(0, 50);
        // recreate destroys and rebuilds the activity as a rotation does, so screen must be read
        // again from the controller.
        screen = controller.recreate().get();
        info("Stand-in Radio\n\nMorning Song");
        assertEquals(description, field(R.id.description_text));
        // The scroll position comes back only after the dialog is shown again, hence the wait.
        assertTrue(settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY() == 50));
        ShadowDialog.getLatestDialog().dismiss();
        // This rotation arrives while the song lookup is still running; no metadata is registered
        // in this test, so the restarted lookup shows the item's own title.
        choose(1, R.string.audio_context_menu_track_info);
        screen = controller.recreate().get();
        info("Stand-in Song One");
        // The pending track is cleared once the restarted lookup has shown its dialog.
        assertNull(ReflectionHelpers.getField(screen, "pendingItem"));
    }

    @Test
    public void setAsSoundAsksForTheGrantsThenSetsIt() throws Exception {
        // Collects the RINGTONE_SET broadcasts sent by SetRingtoneService.
        List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter("id.pelrerio.rohman.SetRingtoneService.RINGTONE_SET"));
        // Storage must be mounted, or the screen stops at a toast, as setAsSoundBranches shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the write-settings grant the screen first asks in a dialog.
        canWrite(false);
        choose(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Its OK button opens the system screen for the write-settings grant.
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWrite(true);
        // The screen ignores the RESULT_CANCELED code, finds the grant now allowed and goes on to
        // request the storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission()
                .requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 matches the one the ringtone choice used, so delivering the grant lets
        // the screen start the service.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(settle(() -> !seen.isEmpty()));
        // The system's default ringtone setting now has a value.
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void setAsSoundBranches() throws Exception {
        // The write-settings grant is already held, so each choice goes straight to the storage
        // permission.
        canWrite(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A ringtone asked for, then granted on a device without telephony.
        assertTrue(entries(0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        choose(0, R.string.audio_context_menu_ringtone);
        // The ringtone choice asked with request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // With no phone type the device has no telephony, so the granted ringtone request ends in
        // a toast and the entry is left out of the menu from then on.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(entries(0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        choose(2, R.string.audio_context_menu_alarm_sound);
        // The alarm choice on the live stream row is refused with a toast.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification choice on the asset row stops at a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        // Denied before: the rationale comes first, and its OK asks the system.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Storage is still removed here, yet the denied permission leads to the rationale dialog
        // and a request, so the permission step comes before the storage check.
        choose(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        // The notification choice asks with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void shareATrackSendsItsTextAndLink() throws Exception {
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        // Artist and year set on the item appear in brackets after its title in the shared text.
        playlist.getItem(1).artist = "Band";
        playlist.getItem(1).year = "1999";
        choose(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Stand-in Song One (Band, 1999) " + SONG, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private boolean group(int group, int row) {
        // A bare menu item with the row as its id and the group as its group id, handed straight
        // to onContextItemSelected without a long press.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    private Intent deliveredTo(String action) {
        // delivered comes from ScreenLauncher; of the intents with this action, the last one is
        // returned, or null if there is none.
        return delivered.stream().filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void cacheGroupsGoThroughTheBoundCacheService() throws Exception {
        // Both services are live instances, so the test can poll their state directly.
        AudioService audio = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        // After each group the test waits for its effect: 11 caches and plays, 16 pauses, 14
        // resumes, 18 goes back to position 0, 17 stops, 19 removes the cached copy and 12 caches
        // it again.
        assertTrue(group(11, 1));
        assertTrue(settle(() -> cache.isCached(SONG) && audio.isPlaying()));
        assertEquals(SONG, audio.getCurrentItem().uri);
        assertTrue(group(16, 1));
        assertTrue(settle(() -> audio.isPaused()));
        assertTrue(group(14, 1));
        assertTrue(settle(() -> audio.isPlaying()));
        assertTrue(group(18, 1));
        assertTrue(settle(() -> audio.getCurrentPosition() == 0));
        assertTrue(group(17, 1));
        assertTrue(settle(() -> audio.isStopped()));
        assertTrue(group(19, 1));
        assertTrue(settle(() -> !cache.isCached(SONG)));
        assertTrue(group(12, 1));
        assertTrue(settle(() -> cache.isCached(SONG)));
    }

    @Test
    public void cacheGroupsSendIntentsWhileTheCacheServiceIsUnbound() throws Exception {
        // With the cache service unbindable, the screen opened next cannot bind it and falls back
        // to sending intents.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(screen, AudioCacheService.class));
        // A new screen is opened so its bind attempt happens after the service was declared
        // unbindable.
        screen = open(Audio260751.class, new Intent().putExtra("fromNotification", true)).get();
        assertTrue(group(12, 1));
        settle(() -> true);
        Intent download = deliveredTo("id.pelrerio.rohman.AudioCache.action.DOWNLOAD");
        assertEquals(SONG, download.getStringExtra("id.pelrerio.rohman.extra.FROM_URI"));
        // Group 12 downloads without autoplay; group 11 below sets AUTOPLAY and adds an
        // AUTOPLAY_INTENT.
        assertFalse(download.getBooleanExtra("id.pelrerio.rohman.extra.AUTOPLAY", true));
        assertTrue(group(11, 1));
        settle(() -> true);
        download = deliveredTo("id.pelrerio.rohman.AudioCache.action.DOWNLOAD");
        assertTrue(download.getBooleanExtra("id.pelrerio.rohman.extra.AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra("id.pelrerio.rohman.extra.AUTOPLAY_INTENT"));
        assertTrue(group(19, 1));
        settle(() -> true);
        // Group 19 sends a DELETE intent for the same uri.
        assertEquals(SONG, deliveredTo("id.pelrerio.rohman.AudioCache.action.DELETE")
                .getStringExtra("id.pelrerio.rohman.extra.FROM_URI"));
    }
}
