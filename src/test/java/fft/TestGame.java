/*
 * Wraps a Game on a temp folder so tests can make calls with short JSON bodies and read replies by
 * dotted paths. reply parses the raw answer, p and error split it into payload or error code, and
 * at, n and m navigate the result.
 */
package fft;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** A Game on a temporary folder and the shipped sheets, called as the server calls it. */
final class TestGame {
    final File dir;
    final Game game;

    TestGame() throws Exception {
        this(Files.createTempDirectory("fft").toFile(), false);
    }

    TestGame(File dir, boolean unlimited) throws Exception {
        this.dir = dir;
        game = new Game(dir, new FileInputStream("data/sheets.json"), unlimited);
    }

    /** The whole reply; single quotes in the body stand for double quotes. */
    Map<String, Object> reply(String call, String body) {
        // Every single quote is replaced, so a body cannot carry a literal apostrophe.
        return Json.obj(game.call("/api/" + call, null, body.replace('\'', '"')));
    }

    /** The payload of a call that must succeed. */
    Map<String, Object> p(String call, String body) {
        Map<String, Object> r = reply(call, body);
        assertNull(call + " failed: " + r, r.get("error"));
        return J.asMap(r.get("p"));
    }

    long error(String call, String body) {
        // -1 when the reply has no error.
        return J.lng(reply(call, body), "error", -1);
    }

    /** A new guest account; returns its profile. */
    Map<String, Object> guest() {
        return p("sessionGuest", "{}");
    }

    long qty(String key) {
        return game.player.qty(key);
    }

    /** The value at a dotted path of map keys and list indexes. */
    static Object at(Object o, String path) {
        for (String k : path.split("\\.")) {
            // Numeric segments index lists and other segments key maps; a step on a value that
            // J.asMap turns into null gives null.
            o = o instanceof List ? ((List<?>) o).get(Integer.parseInt(k)) : J.asMap(o) == null ? null : J.asMap(o).get(k);
        }
        return o;
    }

    static long n(Object o, String path) {
        // Long.MIN_VALUE marks a value J.lng cannot read, so it cannot pass for zero.
        return J.lng(at(o, path), Long.MIN_VALUE);
    }

    static Map<String, Object> m(Object o, String path) {
        return J.asMap(at(o, path));
    }
}
