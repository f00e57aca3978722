package fft;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Engine facade: owns the sheets and store, dispatches calls to the registered handlers. */
public final class Game {
    public final Sheets sheets;
    public final Store store;

    public final Player player;
    public final Missions missions;
    public final Garage garage;
    public final Cases cases;
    public final Races races;
    public final Events events;
    public final Iap iap;
    public final Session session;
    final Unlimited unlimited;          // null in a normal build
    final Map<String, Handler> handlers = new HashMap<String, Handler>();
    final File dir;

    /** A normal game, or - with unlimited=true - the unlimited build, which pins cash and
     *  gold at 999999. */
    public Game(File dir, InputStream bundledSheets, boolean unlimited) throws Exception {
        this.dir = dir;
        dir.mkdirs();
        sheets = new Sheets(Json.obj(read(bundledSheets)));
        store = new Store(dir);
        Log.i("sheets loaded, state " + (store.root.isEmpty() ? "new" : "restored"));

        // Every module receives this Game, so sheets and store must already exist at this point.
        player = new Player(this);
        missions = new Missions(this, player);
        garage = new Garage(this, player);
        cases = new Cases(this, player);
        races = new Races(this, player);
        events = new Events(this, player);
        iap = new Iap(this, player);
        session = new Session(this, player);
        // Built after player, which it wraps.
        this.unlimited = unlimited ? new Unlimited(player) : null;
        if (unlimited) Log.i("unlimited build: cash and gold pinned at 999999");
    }

    public Game(File dir, InputStream bundledSheets) throws Exception {
        this(dir, bundledSheets, false);
    }

    void save() {
        // In the unlimited build, the save goes through Unlimited instead of writing the store
        // directly.
        if (unlimited != null) unlimited.saveReal(store); else store.save();
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[65536];
        int n;
        while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
        // The stream is closed here, so the caller must not reuse it.
        in.close();
        return new String(buf.toByteArray(), Server.UTF8);
    }

    public interface Handler { Map<String, Object> handle(Req req) throws Fail; }

    public static final class Req {
        public final String id;
        public final Map<String, Object> p;

        Req(String id, Map<String, Object> p) {
            this.id = id;
            this.p = p;
        }

        public String s(String key) { return J.str(p, key, null); }

        public long n(String key, long dflt) { return J.lng(p, key, dflt); }
    }

    /** Application-level error. The engine translates it into an error reply. */
    public static final class Fail extends Exception {
        final long code;
        final String extra;

        Fail(long code, String message) {
            this(code, message, null);
        }

        Fail(long code, String message, String extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }
    }

    public void on(String id, Handler handler) { handlers.put(id, handler); }

    /** Lets the events module add its part to the user payload. */
    public void userPayloadExtras(Map<String, Object> user) { events.userPayload(user); }

    /** Forwards a claimed prize to the events module. */
    public void onPrizeClaimed(long amount) { if (events != null) events.prizeClaimed(amount); }

    /**
     * Unix time in whole seconds, not milliseconds.
     */
    public static long now() { return System.currentTimeMillis() / 1000; }

    /** Copies the string values of the inbound "data" map into the player's misc state and
     *  applies the inbound mission points; returns what was taken, to be echoed in the reply. */
    Map<String, Object> applyInbound(Map<String, Object> inbound) {
        Map<String, Object> absorbed = new LinkedHashMap<String, Object>();
        Map<String, Object> data = J.asMap(inbound.get("data"));
        if (data != null && !data.isEmpty()) {
            Map<String, Object> misc = player.misc();
            Map<String, Object> kept = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (!(e.getValue() instanceof String)) continue;  // only string values are taken
                misc.put(e.getKey(), e.getValue());
                kept.put(e.getKey(), e.getValue());
            }
            if (!kept.isEmpty()) absorbed.put("data", kept);
        }
        Map<String, Object> pts = missions.applyPoints(J.asMap(inbound.get("missionsPoints")));
        if (pts != null) absorbed.put("missionsPoints", pts);
        return absorbed;
    }

    /** Adds the absorbed extras to the reply without overwriting its own keys; a reply left
     *  with a single entry also gets "ok". */
    void piggyback(Map<String, Object> absorbed, Map<String, Object> reply) {
        // Keys the handler set take precedence over absorbed ones with the same name.
        if (absorbed != null)
            for (Map.Entry<String, Object> e : absorbed.entrySet())
                if (!reply.containsKey(e.getKey())) reply.put(e.getKey(), e.getValue());
        // For example, a reply holding only "data" becomes {"data": ..., "ok": 1}.
        if (reply.size() == 1) reply.put("ok", 1L);
    }

    @SuppressWarnings("unchecked")
    public synchronized String call(String callName, String token, String body) {
        // Only the last path segment names the handler, with any query cut off. For example,
        // "api/shop/buyCar?v=2" dispatches to "buyCar".
        int slash = callName.lastIndexOf('/');
        String id = slash >= 0 ? callName.substring(slash + 1) : callName;
        int q = id.indexOf('?');
        if (q >= 0) id = id.substring(0, q);
        Map<String, Object> p = Json.obj(body);
        Log.i(">> " + id + " " + body);

        Map<String, Object> s = new LinkedHashMap<String, Object>();
        s.put("s", J.map("s", "offline-session"));

        // Absorbed whether or not the call has a handler, before the handler runs.
        Map<String, Object> absorbed = applyInbound(p);

        if (unlimited != null) unlimited.pin();

        Handler handler = handlers.get(id);
        if (handler == null) {
            Log.e("UNMODELLED CALL " + id);
            Map<String, Object> p2 = new LinkedHashMap<String, Object>();
            piggyback(absorbed, p2);
            s.put("p", p2);
            // Still saved, because applyInbound may already have changed the player's misc state.
            save();
        } else {
            // The snapshot is taken after the inbound data and the pin are applied, so a Fail
            // rolls back only what the handler changed. Absorbed data and pinned balances stay
            // committed.
            Map<String, Object> snapshot = (Map<String, Object>) J.copy(store.root);
            try {
                Map<String, Object> reply = handler.handle(new Req(id, p));
                if (reply == null) reply = new LinkedHashMap<String, Object>();
                piggyback(absorbed, reply);
                if (unlimited != null) {
                    // Pinned again after the handler, because it may have spent or granted cash or
                    // gold; the reply is then adjusted to show the pinned values.
                    unlimited.pin();
                    unlimited.fixReply(reply);
                }
                s.put("p", reply);
                save();
            } catch (Fail f) {
                // An application error commits nothing, even if the handler had already
                // mutated state.
                store.root = snapshot;
                save();
                s.remove("p");              // error reply instead of a payload
                s.put("error", f.code);
                s.put("message", f.getMessage() == null ? "" : f.getMessage());
                if (f.extra != null) s.put("extra", f.extra);
                Log.e("FAIL " + id + " " + f.code + " " + f.getMessage());
            }
        }

        String result = Json.str(s);
        // Long replies are cut for the log. A 5000-character reply logs its first 2000 characters
        // followed by "...(5000)".
        Log.i("<< " + id + " " + (result.length() > 2000 ? result.substring(0, 2000) + "...(" + result.length() + ")" : result));
        return result;
    }
}
