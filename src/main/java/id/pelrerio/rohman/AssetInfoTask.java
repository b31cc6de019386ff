/*
 * Runs a metadata read off the main thread for one asset descriptor, then hands the result to the
 * listener on the main thread. The result is null when the data source cannot be set or read.
 */
package id.pelrerio.rohman;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of an asset, opened as an AssetFileDescriptor, with MediaMetadataRetriever.
 * An asset with no readable metadata gives null.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, FileInfo> {
    private final FileInfoTask.IsBackgroundTask listener;

    public AssetInfoTask(FileInfoTask.IsBackgroundTask listener) {
        this.listener = listener;
    }

    @Override
    protected FileInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's slice of a possibly shared file; the whole
            // descriptor would not be just this asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            FileInfoTask.release(retriever);
            try {
                fd.close();
            } catch (java.io.IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(FileInfo info) {
        // The first argument is always null here; only the FileInfo carries data.
        listener.processResult(null, info);
    }
}
