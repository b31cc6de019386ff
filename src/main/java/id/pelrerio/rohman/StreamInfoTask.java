/*
 * Fetches a stream server's status page in the background and hands the parsed stats, or null, to
 * a listener on the main thread. doInBackground records the url and builds the status address from
 * the stream url's protocol, host and port. onPostExecute then passes that url and the result to
 * the listener.
 */
package id.pelrerio.rohman;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the /7.html status line of a live stream's server into ListenerStats. An unreachable
 * server or a malformed line gives null.
 */
public class StreamInfoTask extends TrackInfoTask<String, ListenerStats> {

    public interface IsBackgroundTask {
        void processResult(String url, ListenerStats stats);
    }

    private final IsBackgroundTask listener;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards, so the
     * listener learns which url the stats belong to.
     */
    private String url;

    public StreamInfoTask(IsBackgroundTask listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection conn = (HttpURLConnection) status.openConnection();
            // Ten-second connect and read limits bound how long a dead server can hold the task; a
            // timeout is an IOException and gives null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Shoutcast servers give the status page only to browsers.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 gives null without reading the body.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                // The whole body is collected first, then decoded as UTF-8 and parsed.
                return ListenerStats.parse(body.toString("UTF-8"));
            } finally {
                // Runs on every path once the connection exists, including the early null return.
                conn.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // AsyncTask skips this for a cancelled task, so a cancelled lookup never calls the
        // listener.
        listener.processResult(url, stats);
    }
}
