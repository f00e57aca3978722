/*
 * Checks the HTTP front end to end. post sends a POST to the local port, optionally gzip-encoded
 * or chunked, requires status 200 and parses the reply as JSON, and awaitPort polls until a
 * connection succeeds. Name order runs the child-process start first, and the /pfab/ test relies
 * on the in-process start before it.
 */
package fft;

import static fft.TestGame.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The server over real HTTP on 127.0.0.1:48021. This class owns the port: the command-line
 *  start runs (and is stopped) before the embedded start, which keeps the port to the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {

    /**
     * A chunk size of 5 splits any body longer than 5 bytes over several chunks; a non-200 status
     * fails the test before the body is read.
     */
    static Map<String, Object> post(String path, byte[] body, String encoding, boolean chunked) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Server.PORT + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (encoding != null) c.setRequestProperty("Content-Encoding", encoding);
        if (chunked) c.setChunkedStreamingMode(5);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body);
        }
        assertEquals(200, c.getResponseCode());
        return Json.obj(new String(c.getInputStream().readAllBytes(), Server.UTF8));
    }

    static Map<String, Object> post(String path, String body) throws IOException {
        return post(path, body.getBytes(Server.UTF8), null, false);
    }

    static void awaitPort() throws Exception {
        // Up to 150 attempts 100 ms apart, about 15 seconds, which covers the start-up of a
        // separate JVM.
        for (int i = 0; i < 150; i++) {
            try (Socket s = new Socket("127.0.0.1", Server.PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("nothing listens on " + Server.PORT);
    }

    @Test
    public void commandLineStartAnswersPlainGzipChunkedAndThrowingCalls() throws Exception {
        File dir = Files.createTempDirectory("fft").toFile();
        // Runs Main in a separate JVM from the compiled classes, with the temp folder and sheets
        // file as arguments; its output is discarded, so a failed start shows only as awaitPort
        // timing out.
        Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "fft.Main", dir.getPath(), "data/sheets.json")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            awaitPort();
            Map<String, Object> guest = post("/api/sessionGuest", "{}");
            assertEquals(5000L, at(guest, "p.items.c_Cash.qty"));
            assertTrue(new File(dir, "state.json").exists());

            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
                z.write("{\"countryCode\":\"DE\"}".getBytes(Server.UTF8));
            }
            // The body is gzip-compressed and marked with Content-Encoding, and the reply must
            // show the decoded country.
            assertEquals("DE", at(post("/api/profileSetCountry", gz.toByteArray(), "gzip", false), "p.countryCode"));
            byte[] longBody = "{\"countryCode\":\"FR\",\"padding\":\"0123456789\"}".getBytes(Server.UTF8);
            // A chunked body sent to a /x/ path rather than /api/ is still handled.
            assertEquals("FR", at(post("/x/profileSetCountry", longBody, null, true), "p.countryCode"));

            // A body that breaks the call still gets a 200 reply, with error 0.
            Map<String, Object> broken = post("/api/sessionInit", "{\"a\":\"\\u12");
            assertEquals(0L, broken.get("error"));
            assertTrue(((String) broken.get("message")).startsWith("offline server:"));
        } finally {
            // Waiting for the child to exit frees the port for the embedded start that runs next.
            main.destroy();
            main.waitFor();
        }
    }

    @Test
    public void embeddedStartListensOnce() throws Exception {
        File dir = Files.createTempDirectory("fft").toFile();
        Server.start(dir, new FileInputStream("data/sheets.json"), false);
        awaitPort();
        // userID 1 shows a new game on the empty folder.
        assertEquals(1L, at(post("/api/sessionGuest", "{}"), "p.userID"));
        assertTrue(new File(dir, "state.json").exists());

        File other = new File(dir, "other");
        // Any read of this stream fails the test, and so does creating the second folder; a second
        // start while one runs must therefore do nothing.
        InputStream unread = new InputStream() {
            public int read() {
                throw new AssertionError("a second start built a game");
            }
        };
        Server.start(other, unread, false);
        assertFalse(other.exists());
    }

    @Test
    public void playFabStandInAnswersLoginTokenAndEmptyData() throws Exception {
        // The embedded server from the earlier test still holds the port, so this start does
        // nothing and awaitPort returns at once.
        Server.start(Files.createTempDirectory("fft").toFile(), new FileInputStream("data/sheets.json"), false);
        awaitPort();
        Map<String, Object> login = post("/pfab/Client/LoginWithCustomID?sdk=1", "{\"CustomId\":\"x\"}");
        assertEquals(200L, login.get("code"));
        assertEquals("OFFLINE-TICKET", at(login, "data.SessionTicket"));
        Map<String, Object> token = post("/pfab/Authentication/GetEntityToken", "{}");
        // The separate token call returns the same token and entity as those nested in the login
        // reply.
        assertEquals(at(login, "data.EntityToken.EntityToken"), at(token, "data.EntityToken"));
        assertEquals(at(login, "data.EntityToken.Entity"), at(token, "data.Entity"));
        assertEquals(J.map(), post("/pfab/Client/GetUserData", "{}").get("data"));
    }
}
