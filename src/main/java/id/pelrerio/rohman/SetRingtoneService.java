/*
 * Runs on the IntentService worker thread, handling one intent at a time. It reads the track,
 * asset folder and sound type from the extras, streams the bytes into a new MediaStore audio entry
 * and makes that entry the default sound. The outcome goes out as a local broadcast with
 * CATEGORY_DEFAULT, so a receiver's filter must include that category. folderFor picks the storage
 * folder both on the MediaStore path used from Q on and on the direct file path used before it.
 */
package id.pelrerio.rohman;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a RingtoneManager type: copies it (an asset of AUDIO_FOLDER,
 * else the file or URL) to the shared storage folder of that type, registers it with MediaStore
 * and sets it as the default. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixing the extras and actions with the application id keeps their names distinct from
     * other components' names.
     */
    private static final String PREFIX = BuildConfig.APPLICATION_ID + ".SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // ERROR stays the result unless every step through setting the default succeeds, so any
        // exception, including a missing AUDIO_ITEM extra, ends in an ERROR broadcast.
        String result = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // A missing type extra means a ringtone.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            InputStream in;
            // An asset is opened inside AUDIO_FOLDER when that is set (folder "sounds" and uri
            // "chime.mp3" open "sounds/chime.mp3"); a uri starting with "/" is a local file path,
            // and anything else is opened as a URL.
            if (item.isAsset()) {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            } else if (item.uri.startsWith("/")) {
                in = new FileInputStream(item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            // The last path segment becomes the stored file name, and its extension decides the
            // MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For each of the three RingtoneManager types exactly one of these flags is true;
            // IS_MUSIC is false so the sound is not listed among music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through MediaStore, which places the file in the folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderFor(type));
                // insert returns the new entry's content uri, which is both written to here and
                // later made the default.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folderFor(type));
                // The result of mkdirs is ignored; if the folder cannot be made, the
                // FileOutputStream below throws and the broadcast is ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The file is created before the MediaStore row is inserted, so the DATA path the
                // row records already exists.
                out = new FileOutputStream(file);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks until read returns -1; the finally closes both streams
                // even when a read or write throws.
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // Reached only after the copy completes, so the default is set only on a fully written
            // entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent on success and on failure alike, so a waiting screen always gets an answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The shared storage folder of a RingtoneManager type. */
    static String folderFor(int type) {
        // Any other value, TYPE_RINGTONE included, maps to the ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
