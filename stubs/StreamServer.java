/*
 * StreamServer: a stand-in, on this machine, for the servers the radios talk to (the live-stream
 * servers, the audio file hosts and the podcast feed hosts). It is not part of the app.
 *
 *   java stubs/StreamServer.java [port] [folder]      (default port 8765, default folder stubs/data)
 *
 * Tests start it in-process: StreamServer s = StreamServer.start(0, folder); ... s.port() ... s.stop();
 *
 *   GET /<name>   a file of the folder (404 when missing)
 *   GET /stream   a live stream: the audio of <folder>/song.wav looped, paced at its byte rate,
 *                 until the client closes (503 when MAX_LISTENERS streams are open)
 *   GET /7.html   SHOUTcast-style status computed from the server's own state:
 *                 <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {
    public static final int DEFAULT_PORT = 8765;
    /** The listener limit the server enforces on /stream, reported as MAX. */
    public static final int MAX_LISTENERS = 32;
    /** The file of the folder that /stream loops. */
    public static final String STREAM_FILE = "song.wav";

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile boolean stopped;
    // Guarded by this.
    private int current;
    private int peak;
    private final Set<String> addresses = new HashSet<String>();

    private StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StreamServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 = a free port) that serves the given folder. */
    public static StreamServer start(int port, File folder) throws IOException {
        StreamServer s = new StreamServer(port, folder);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Ends the open streams and closes the server. */
    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/data");
        StreamServer s = start(port, folder);
        System.out.println("StreamServer serving " + folder.getAbsolutePath() + " on http://localhost:" + s.port() + "/");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", "Method not allowed\n");
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/stream"))
                stream(ex);
            else if (path.equals("/7.html"))
                status(ex);
            else
                file(ex, path.substring(1));
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, String name) throws IOException {
        File f = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !f.isFile()) {
            send(ex, 404, "text/plain", "Not found\n");
            return;
        }
        String type = name.endsWith(".wav") ? "audio/x-wav"
                : name.endsWith(".xml") ? "text/xml; charset=UTF-8" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
    }

    private void status(HttpExchange ex) throws IOException {
        Wav wav = Wav.read(new File(folder, STREAM_FILE));
        int cur, pk, unique;
        synchronized (this) {
            cur = current;
            pk = peak;
            unique = addresses.size();
        }
        String title = wav != null ? wav.title : "";
        String body = "<html><body>" + cur + "," + (wav != null ? 1 : 0) + "," + pk + "," + MAX_LISTENERS + ","
                + unique + "," + (wav != null ? wav.bitrate() : 0) + ","
                + title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></html>";
        send(ex, 200, "text/html; charset=UTF-8", body);
    }

    private void stream(HttpExchange ex) throws IOException {
        Wav wav = Wav.read(new File(folder, STREAM_FILE));
        if (wav == null) {
            send(ex, 404, "text/plain", "No stream\n");
            return;
        }
        boolean full;
        synchronized (this) {
            full = current >= MAX_LISTENERS;
            if (!full) {
                current++;
                peak = Math.max(peak, current);
                addresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
            }
        }
        if (full) {
            send(ex, 503, "text/plain", "Server full\n");
            return;
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.getResponseHeaders().set("icy-name", wav.title);
            ex.getResponseHeaders().set("icy-br", String.valueOf(wav.bitrate()));
            ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : 0);
            if (ex.getRequestMethod().equals("HEAD"))
                return;
            OutputStream out = ex.getResponseBody();
            // The header once, with open-ended sizes, then the samples over and over.
            out.write(wav.streamHeader());
            long start = System.nanoTime();
            long sent = 0;
            int pos = 0;
            int chunk = Math.max(wav.byteRate / 10, 64);
            while (!stopped) {
                // Up to one second ahead of real time, like a server's burst on connect.
                long allowed = wav.byteRate + (System.nanoTime() - start) / 1000000L * wav.byteRate / 1000L;
                if (sent >= allowed) {
                    Thread.sleep(50);
                    continue;
                }
                int n = (int) Math.min(Math.min(chunk, allowed - sent), wav.dataLength - pos);
                out.write(wav.bytes, wav.dataStart + pos, n);
                out.flush();
                sent += n;
                pos = (pos + n) % wav.dataLength;
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the connection, or the server stops.
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A RIFF/WAVE file: its format, its LIST/INFO title and where its samples lie. */
    static final class Wav {
        byte[] bytes;
        int byteRate;
        String title = "";
        int dataStart;
        int dataLength;

        int bitrate() {
            return byteRate * 8 / 1000;
        }

        /** Everything before the samples, with the RIFF and data sizes set to "unknown" (0xFFFFFFFF). */
        byte[] streamHeader() {
            byte[] h = new byte[dataStart];
            System.arraycopy(bytes, 0, h, 0, dataStart);
            for (int i : new int[]{4, dataStart - 4})
                h[i] = h[i + 1] = h[i + 2] = h[i + 3] = (byte) 0xFF;
            return h;
        }

        /** @return the parsed file, or null when it is missing or is no WAVE file with samples */
        static Wav read(File f) {
            byte[] b;
            try {
                b = Files.readAllBytes(f.toPath());
            } catch (IOException e) {
                return null;
            }
            if (b.length < 12 || !tag(b, 0, "RIFF") || !tag(b, 8, "WAVE"))
                return null;
            Wav w = new Wav();
            w.bytes = b;
            int p = 12;
            while (p + 8 <= b.length) {
                int size = le32(b, p + 4);
                int body = p + 8;
                if (size < 0)
                    break;
                if (tag(b, p, "fmt ") && size >= 16) {
                    w.byteRate = le32(b, body + 8);
                } else if (tag(b, p, "LIST") && size >= 4 && tag(b, body, "INFO")) {
                    for (int q = body + 4; q + 8 <= Math.min(body + size, b.length); ) {
                        int n = le32(b, q + 4);
                        if (n < 0)
                            break;
                        if (tag(b, q, "INAM")) {
                            int end = q + 8;
                            while (end < Math.min(q + 8 + n, b.length) && b[end] != 0)
                                end++;
                            w.title = new String(b, q + 8, end - q - 8, StandardCharsets.UTF_8);
                        }
                        q += 8 + n + (n & 1);
                    }
                } else if (tag(b, p, "data")) {
                    w.dataStart = body;
                    w.dataLength = Math.min(size, b.length - body);
                }
                p = body + size + (size & 1);
            }
            return w.byteRate > 0 && w.dataLength > 0 ? w : null;
        }

        private static boolean tag(byte[] b, int at, String id) {
            return at + 4 <= b.length && new String(b, at, 4, StandardCharsets.US_ASCII).equals(id);
        }

        private static int le32(byte[] b, int at) {
            return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
        }
    }
}
