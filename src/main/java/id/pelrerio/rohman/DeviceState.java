/*
 * Checks the shared storage state: reading needs the storage mounted, even read-only, while
 * downloading needs it mounted writable.
 */
package id.pelrerio.rohman;

import android.os.Environment;

/**
 * Whether the shared storage the cache lives on can be read, and written to by downloads.
 */
public final class DeviceState {
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isDownloadAllowed() {
        // Read-only media is refused here, since a download must write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
