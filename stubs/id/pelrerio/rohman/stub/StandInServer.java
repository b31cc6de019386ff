/*
 * Serves one folder over HTTP on the loopback address only, plus a looping /stream and a /7.html
 * status built from counters of open streams. Every request runs on a daemon thread from a cached
 * pool, so a JVM can exit while streams are still open.
 */
package id.pelrerio.rohman.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN: a small HTTP server on this machine that stands in for the radio and file servers the
 * track lists point at. It serves the files of one folder (audio files, .m3u and .pls lists), and at
 * {@code /stream} a live stream that loops {@code stream.*} of that folder (or silence). Its
 * {@code /7.html} status line is computed from its own state:
 * {@code current listeners,status,peak listeners,max listeners,unique listeners,bitrate,title}.
 * <p>
 * Run: {@code java id.pelrerio.rohman.stub.StandInServer [port] [folder] [maxListeners] [bitrate] [title]}
 */
public class StandInServer {
    private final HttpServer server;
    private final File folder;
    private final int maxListeners;
    private final int bitrate;
    private volatile String title;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public StandInServer(int port, File folder, int maxListeners, int bitrate, String title) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of a path on this server, e.g. url("/7.html"). */
    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The Shoutcast-style status line of the live stream. */
    public synchronized String statusLine() {
        // Stream status is always 1 here, whereas a Shoutcast server reports 0 when no source is
        // connected.
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size()
                + "," + bitrate + "," + title;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html>not found</html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "text/html", "<html>server full</html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            File[] loops = folder.listFiles((dir, name) -> name.startsWith("stream."));
            byte[] chunk = loops != null && loops.length > 0 ? Files.readAllBytes(loops[0].toPath()) : new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException disconnected) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        int max = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        int bitrate = args.length > 3 ? Integer.parseInt(args[3]) : 128;
        String title = args.length > 4 ? args[4] : "Stand-in Radio - Live";
        new StandInServer(port, folder, max, bitrate, title).start();
        System.out.println("Stand-in server on http://localhost:" + port + " serving " + folder);
        Thread.currentThread().join();
    }
}
