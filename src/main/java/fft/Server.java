/*
 * Runs a small HTTP/1.1 endpoint on the loopback address that passes each request body to the game
 * and writes back its JSON. start builds the Game once and launches a daemon accept loop, and
 * serve hands each accepted socket to its own thread running handle. handle reads the request line
 * and headers, reads a chunked or length-delimited body, inflates it if it is gzip-encoded, and
 * sends paths under /pfab/ to PlayFab and all others to Game.call with the x-fast8-session header.
 * Each reply, errors included, goes out as 200 JSON with Connection: close, so one request is
 * served per connection.
 */
package fft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Local HTTP server on 127.0.0.1:48021 that answers the game's calls, one thread per connection. */
public final class Server {

    public static final int PORT = 48021;
    private static volatile boolean started;

    /** Start the listener once. */
    public static synchronized void start(final File saveDir, final InputStream bundledSheets,
                                          final boolean unlimited) {
        // started is set before the Game is built so a second call returns early, and it is reset
        // when construction fails so a later call can try again.
        if (started) {
            return;
        }
        started = true;
        final Game game;
        try {
            game = new Game(saveDir, bundledSheets, unlimited);
        } catch (Exception e) {
            Log.e("game init failed: " + e);
            started = false;
            return;
        }
        Thread accept = new Thread(new Runnable() {
            public void run() {
                serve(game);
            }
        }, "fft-offline-server");
        // As a daemon thread, the listener does not keep the JVM alive on its own.
        accept.setDaemon(true);
        accept.start();
    }

    static void serve(Game g) {
        ServerSocket ss;
        try {
            // It binds to loopback only, with a backlog of 50. A bind failure logs and ends the
            // thread while started stays set.
            ss = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
            ss.setReuseAddress(true);
        } catch (Exception e) {
            Log.e("bind " + PORT + " failed: " + e);
            return;
        }
        Log.i("listening on 127.0.0.1:" + PORT);
        // Accept errors are logged and the loop goes on; it never exits, and each connection gets
        // a new thread.
        while (true) {
            final Socket client;
            try {
                client = ss.accept();
            } catch (Exception e) {
                Log.e("accept: " + e);
                continue;
            }
            new Thread(new Runnable() {
                public void run() {
                    handle(g, client);
                }
            }, "fft-conn").start();
        }
    }

    static void handle(Game g, Socket c) {
        try {
            // A stalled client makes reads throw after 30 seconds, which lands in the outer catch
            // and closes the socket.
            c.setSoTimeout(30000);
            InputStream in = c.getInputStream();
            String req = line(in);
            if (req == null || req.isEmpty()) {
                c.close();
                return;
            }
            Map<String, String> hdr = new LinkedHashMap<String, String>();
            // Header names are lowercased for the lookups below; a repeated header keeps its last
            // value, and a line without a colon after the first character is ignored.
            while (true) {
                String h = line(in);
                if (h == null || h.isEmpty()) {
                    break;
                }
                int colon = h.indexOf(':');
                if (colon > 0) {
                    hdr.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
            }
            byte[] body;
            String te = hdr.get("transfer-encoding");
            // Chunked encoding takes precedence over Content-Length, and without either the body
            // is empty. A stream that ends early leaves the rest of the buffer as zero bytes, and
            // a non-numeric Content-Length throws into the outer catch, so no reply is sent.
            if (te != null && te.toLowerCase().contains("chunked")) {
                body = chunked(in);
            } else {
                int n = hdr.containsKey("content-length") ? Integer.parseInt(hdr.get("content-length")) : 0;
                body = new byte[n];
                int off = 0;
                while (off < n) {
                    int r = in.read(body, off, n - off);
                    if (r < 0) {
                        break;
                    }
                    off += r;
                }
            }
            // If inflating fails, gunzip hands back the bytes as they are.
            if ("gzip".equalsIgnoreCase(hdr.get("content-encoding"))) {
                body = gunzip(body);
            }

            // The path is the second space-separated token of the request line, query string
            // included.
            String path = "/";
            String[] parts = req.split(" ");
            if (parts.length > 1) {
                path = parts[1];
            }
            String reply;
            try {
                if (path.startsWith("/pfab/")) {
                    reply = PlayFab.reply(path, new String(body, UTF8));
                } else {
                    reply = g.call(path, hdr.get("x-fast8-session"), new String(body, UTF8));
                }
            } catch (Throwable t) {
                Log.e("call " + path + " threw " + t);
                for (StackTraceElement ste : t.getStackTrace()) {
                    Log.e("   at " + ste);
                }
                Map<String, Object> err = new LinkedHashMap<String, Object>();
                err.put("error", 0L);
                err.put("message", "offline server: " + t);
                reply = Json.str(err);
            }
            // Content-Length is the UTF-8 byte count, not the string length.
            byte[] out = reply.getBytes(UTF8);
            OutputStream os = c.getOutputStream();
            os.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + out.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
            os.write(out);
            os.flush();
            c.close();
        } catch (Exception e) {
            Log.e("conn: " + e);
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Inflates a gzip body; returns the input unchanged if it cannot be read. */
    static byte[] gunzip(byte[] in) {
        try {
            GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(in));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = gz.read(b)) > 0) {
                baos.write(b, 0, n);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return in;
        }
    }

    /** Reads one line without its CR/LF; null at end of stream with nothing read. */
    static String line(InputStream in) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                baos.write(b);
            }
        }
        // A last line without a newline is still returned; null comes only from end of stream with
        // nothing read. Every CR is dropped, not only one before the LF.
        if (b < 0 && baos.size() == 0) {
            return null;
        }
        return new String(baos.toByteArray(), UTF8);
    }

    static byte[] chunked(InputStream in) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
            String size = line(in);
            if (size == null) {
                break;
            }
            // The size is hex with optional extensions after ';', so "1a;x=y" gives 26. After the
            // zero chunk, one more line is read, which is the blank line ending an empty trailer.
            int n = Integer.parseInt(size.split(";")[0].trim(), 16);
            if (n == 0) {
                line(in);
                break;
            }
            byte[] buf = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(buf, off, n - off);
                if (r < 0) {
                    break;
                }
                off += r;
            }
            // Only the bytes actually read are kept, so a truncated chunk gives a shorter body.
            baos.write(buf, 0, off);
            line(in); // trailing CRLF
        }
        return baos.toByteArray();
    }

    static final Charset UTF8 = Charset.forName("UTF-8");
}
