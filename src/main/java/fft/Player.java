package fft;

import java.util.LinkedHashMap;
import java.util.Map;

/** The player's inventory and the other per-player parts of the save. */
public final class Player {

    /** Error code for a change that would take an item below zero. */
    public static final long INVENTORY_VALUE_BELOW_ZERO = 302;
    final Game game;

    Player(Game game) { this.game = game; }

    /** The root persistent map. */
    public Map<String, Object> root() { return game.store.root; }

    /** The whole inventory. */
    public Map<String, Object> inv() { return J.m(root(), "inventory"); }

    /**
     * Looks the id up exactly as given, with no c_ prefix added, so a currency must be asked for
     * by its stored key, such as c_Gold.
     */
    public long qty(String id) { return J.lng(inv().get(id), 0); }

    /** Gold, Cash, Star and Level are stored with a c_ prefix; every other id is stored as is. */
    static String invKey(String id) {
        if ("Gold".equals(id) || "Cash".equals(id) || "Star".equals(id) || "Level".equals(id)) {
            return "c_" + id;
        }
        return id;
    }

    /** Apply a signed change of items. If any item would go under zero, nothing is applied. */
    public Map<String, Object> apply(Map<String, Object> changes) throws Game.Fail {
        Map<String, Object> out = new LinkedHashMap<>();
        if (changes == null) {
            return out;
        }
        Map<String, Object> inv = inv();
        Map<String, Object> next = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            // Entries naming the same stored key are summed first, so {"Gold": 5, "c_Gold": -3}
            // becomes one change of +2 to c_Gold.
            String key = invKey(e.getKey());
            long by = J.lng(e.getValue(), 0);
            next.put(key, J.lng(next.get(key), 0) + by);
        }
        for (Map.Entry<String, Object> e : next.entrySet()) {
            if (J.lng(inv.get(e.getKey()), 0) + (Long) e.getValue() < 0) {
                throw new Game.Fail(INVENTORY_VALUE_BELOW_ZERO, "not enough " + e.getKey());
            }
        }
        for (Map.Entry<String, Object> e : next.entrySet()) {
            long to = J.lng(inv.get(e.getKey()), 0) + (Long) e.getValue();
            inv.put(e.getKey(), to);
            // The reply lists each touched key with its new quantity, not the change.
            out.put(e.getKey(), J.map("qty", to));
        }
        return out;
    }

    /** The current quantities of the given items. */
    public Map<String, Object> totals(Iterable<String> keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Keys are read as stored; no c_ prefix is added.
        for (String key : keys) {
            out.put(key, J.map("qty", qty(key)));
        }
        return out;
    }

    /** Miscellaneous per-player values. */
    public Map<String, Object> misc() { return J.m(root(), "misc"); }
}
