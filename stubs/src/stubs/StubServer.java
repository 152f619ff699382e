/*
 * Stand-in for the podcast's feed host, the audio file host and a SHOUTcast server (JDK only).
 * It serves the files of a folder, a live stream at /stream, and the SHOUTcast status page
 * /7.html from its own state: listeners counted from open stream connections, the current song.
 * A 7.html file in the folder is served in place of the status page.
 *
 * Run: java stubs/src/stubs/StubServer.java [port] [folder]   (defaults: 8765 stubs/www)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
    private final HttpServer server;
    private final File root;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile int peakListeners;
    private volatile boolean running = true;
    public volatile String song = "Stub Radio - Morning Song";

    public StubServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path).getCanonicalFile();
        try {
            if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath())) {
                send(exchange, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
            } else if (path.equals("/7.html")) {
                int current = listeners.get();
                // Fields in SHOUTcast order. Stream status is fixed at 1, maximum listeners at 100
                // and bitrate at 128, whereas a real SHOUTcast server takes these from its
                // configuration and source.
                send(exchange, 200, "text/html", ("<html><body>" + current + ",1," + peakListeners + ",100,"
                        + uniqueListeners.size() + ",128," + song + "</body></html>").getBytes("UTF-8"));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * A live stream of silence, one packet every 100 ms, for ten minutes at the most.
     */
    private void stream(HttpExchange exchange) throws IOException {
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stub Radio");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // Packets are all zero bytes rather than encoded MP3 frames, despite the audio/mpeg
            // type.
            byte[] packet = new byte[1600];
            for (int i = 0; i < 6000 && running; i++) {
                out.write(packet);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String type(String name) {
        return name.endsWith(".wav") ? "audio/wav" : name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".png") ? "image/png" : "text/html";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/www");
        new StubServer(port, folder);
        System.out.println("Stub server on http://localhost:" + port + "/ serving " + folder);
    }
}
