/*
 * Runs SetRingtoneService directly on one bundled asset and checks two results: the local
 * broadcast it sends, and the system default sound it leaves behind. Each ringtone type should end
 * up as a copy in its own shared folder, flagged in MediaStore. The @Before receiver collects
 * every RINGTONE_SET or ERROR action into a list. setSound drains exactly one entry per run, so a
 * run that sent two broadcasts, or none, fails there. assertSet then follows RingtoneManager's
 * default URI for the type back to its MediaStore row and compares the file on disk with the
 * asset's source file.
 */
package id.pelrerio.rohman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver below and emptied one entry at a time by setSound.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Adding this category lets the filter also match intents that carry CATEGORY_DEFAULT,
        // since every category on an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Runs the service as the screens start it and returns the broadcast it sent. */
    private String setSound(String asset, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(asset, "Chime", "", AudioItem.Type.ASSET));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // onHandleIntent is called on the test thread, so the service's work is finished when this
        // returns; a broadcast queued for the main looper only arrives with the idle below.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast per run, so success and error can never both be reported.
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    /** Follows the type's default sound to its MediaStore row and checks the copy it names. */
    private void assertSet(int type, String folder, String flag) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File copy = new File(c.getString(0));
            // The copy must sit directly in the public folder for the type under external storage,
            // e.g. Ringtones for TYPE_RINGTONE, and be as long as the bundled asset.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
            assertEquals(new File("src/main/assets/chime.wav").length(), copy.length());
            // RELATIVE_PATH may carry slashes, such as a trailing one, so they are stripped before
            // comparing with the bare folder name.
            assertEquals(folder, c.getString(1).replace("/", ""));
            // Column 2 is the flag column passed in, e.g. IS_ALARM for alarms, which must be 1.
            assertEquals(1, c.getInt(2));
        }
    }

    @Test
    public void setsAnAssetAsTheRingtone() {
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound("chime.wav", RingtoneManager.TYPE_RINGTONE));
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void eachTypeGoesToItsOwnFolder() {
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound("chime.wav", RingtoneManager.TYPE_NOTIFICATION));
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound("chime.wav", RingtoneManager.TYPE_ALARM));
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void anUnreadableTrackGivesError() {
        assertEquals(SetRingtoneService.ERROR, setSound("missing.wav", RingtoneManager.TYPE_RINGTONE));
        // A failed copy must not leave a default sound set for the type.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
