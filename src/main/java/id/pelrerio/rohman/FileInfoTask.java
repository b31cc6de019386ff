/*
 * Reads one file's metadata and hands the URI and the result to the listener in onPostExecute.
 * doInBackground opens the source with a MediaMetadataRetriever, read copies five fields into a
 * FileInfo, and release frees the retriever whatever happened.
 */
package id.pelrerio.rohman;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a file (a remote URL or a local path) with MediaMetadataRetriever. A file
 * with no readable metadata gives null.
 */
public class FileInfoTask extends TrackInfoTask<String, FileInfo> {

    public interface IsBackgroundTask {
        void processResult(String uri, FileInfo info);
    }

    private final IsBackgroundTask listener;
    /**
     * Kept from doInBackground so that onPostExecute can tell the listener which URI the result
     * belongs to.
     */
    private String uri;

    public FileInfoTask(IsBackgroundTask listener) {
        this.listener = listener;
    }

    @Override
    protected FileInfo doInBackground(String... uris) {
        uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https URLs use the overload that takes headers, here an empty map; anything
            // else is treated as a local path.
            if (uri.startsWith("http")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(FileInfo info) {
        listener.processResult(uri, info);
    }

    /** The retriever's title, album, artist, year and genre (as the description), or null if none. */
    static FileInfo read(MediaMetadataRetriever retriever) {
        FileInfo info = new FileInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (info.title == null && info.album == null && info.artist == null && info.year == null
                && info.description == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Errors while releasing are ignored, so they cannot replace doInBackground's result.
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
