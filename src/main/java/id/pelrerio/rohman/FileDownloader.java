/*
 * Streams one HTTP resource into one local file per start request, using CacheWorker's single
 * thread and broadcasts. onStartCommand records each URL as queued, or, for a cancel request,
 * marks it cancelled. work checks that mark before connecting and after every chunk it reads. The
 * finally block clears both marks, so a later request for the same URL starts fresh.
 */
package id.pelrerio.rohman;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one start after another, asking for ACCEPT_HEADER and refusing
 * an answer of one of UNACCEPTABLE_MIME_TYPES or an HTTP error. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES) and then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the
 * start intent's extras. action.CANCEL with FROM_URI stops that URL's queued or running download; a
 * download that does not finish leaves no file.
 */
public class FileDownloader extends CacheWorker {
    /**
     * URLs started and not yet finished. These are concurrent sets because the main thread and the
     * worker thread both touch them.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("id.pelrerio.rohman.FileDownloader", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("id.pelrerio.rohman.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (queued.contains(url)) {
                cancelled.add(url);
            } else if (jobs == 0) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        queued.add(url);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String work(Intent intent) throws Exception {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            if (cancelled.contains(url)) {
                return "CANCELLED";
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            connection.setRequestProperty("Accept", accept != null ? accept : "*/*");
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is refused. For example, 404 / 100 gives 4, so the
            // download ends in ERROR naming "HTTP 404".
            if (code / 100 != 2) {
                throw new IOException(getString(R.string.download_refused, url, "HTTP " + code));
            }
            String type = connection.getContentType();
            // Only the bare media type counts: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the refused list is checked, and a missing type becomes empty.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException(getString(R.string.download_refused, url, type));
            }
            // total is -1 when the server sends no length. shown starts at 0, so the first chunk
            // always reports progress.
            long total = connection.getContentLengthLong(), done = 0, shown = 0;
            send(reply("DOWNLOADING", intent));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.contains(url)) {
                        file.delete();
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // This sends at most about four PROGRESS broadcasts a second, plus one when
                    // the last byte of a known length arrives. With total -1, whether the end is
                    // reported depends on timing.
                    if (System.currentTimeMillis() - shown >= 250 || done == total) {
                        shown = System.currentTimeMillis();
                        send(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return "DOWNLOADED";
        } catch (IOException e) {
            // The partial file is removed before the error goes on to CacheWorker, which
            // broadcasts ERROR.
            file.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            queued.remove(url);
            cancelled.remove(url);
        }
    }
}
