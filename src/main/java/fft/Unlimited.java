package fft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ține c_Cash și c_Gold la plafon în memorie cât timp există un cont;
 * pe disc se salvează valorile reale.
 */
final class Unlimited {

    /** Plafonul scris direct în inventar. */
    static final long CAP = 999999L;

    /** Monedele fixate la plafon. */
    static final String[] PINNED = { "c_Cash", "c_Gold" };

    /** Valorile reale ale monedelor fixate, păstrate pentru salvare. */
    final Map<String, Long> real = new LinkedHashMap<String, Long>();
    final Player player;

    Unlimited(Player player) { this.player = player; }

    /** Fixare doar când există cont (account.userID > 0). */
    boolean active() {
        // This is read from root on every call, so pinning starts as soon as a guest account
        // exists.
        return J.lng(J.asMap(player.root().get("account")), "userID", 0L) > 0L;
    }

    /** Păstrăm prima valoare reală a fiecărei monede și scriem CAP în inventar. */
    void pin() {
        if (!active()) return;
        Map<String, Object> inv = player.inv();
        for (String k : PINNED) {
            // Only the first real value of each coin is kept; later calls only rewrite CAP.
            // Changes made to these coins while pinned never reach real.
            if (!real.containsKey(k)) real.put(k, J.lng(inv.get(k), 0L));
            inv.put(k, CAP);
        }
    }

    /** Și în răspuns monedele fixate apar la plafon. */
    void fixReply(Map<String, Object> resp) {
        if (!active() || resp == null) return;
        Map<String, Object> items = J.asMap(resp.get("items"));
        if (items == null) return;
        for (String k : PINNED) {
            // Only coins already present in the reply are rewritten; none are added.
            if (items.containsKey(k)) items.put(k, J.map("qty", CAP));
        }
    }

    /** Salvăm pe disc valoarea reală, nu plafonul, apoi revenim la plafon în memorie. */
    void saveReal(Store s) {
        Map<String, Object> inv = J.asMap(s.root.get("inventory"));
        // With no inventory or nothing pinned yet, the state is saved as it stands.
        if (inv == null || real.isEmpty()) { s.save(); return; }
        for (Map.Entry<String, Long> e : real.entrySet()) inv.put(e.getKey(), e.getValue());
        s.save();
        // CAP is restored after the save so the in-memory view stays pinned.
        for (String k : real.keySet()) inv.put(k, CAP);
    }
}
