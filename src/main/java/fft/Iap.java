package fft;

import java.util.Map;

/** In-app purchases. Offline there is no store to pay through, so billing answers unpaid:
 *  nothing in the program records a purchase. */
public final class Iap {
    final Game game;
    final Player player;

    Iap(Game game, Player player) {
        this.game = game;
        this.player = player;
    }

    /** Whether the save records the product as bought, in the player's "iap" map. */
    public boolean owns(String product) {
        return J.lng(J.asMap(player.root().get("iap")), product, 0L) > 0L;
    }

    /** 1 while the hero event is in its series phase and not yet acknowledged, else 0. */
    public long offersAvailable() {
        Map<String, Object> h = game.events.hero();
        return "series".equals(h.get("phase")) && !J.bool(h, "acknowledged", false) ? 1L : 0L;
    }
}
