/*
 * Keeps reward cases in the player's state under "cases": four timed slots indexed 0 to 3, a queue
 * of pending cases keyed by generated ids, and the roll that turns a case sheet row into card,
 * cash and gold items. It also runs the free-gift cycle and builds the store listing. The
 * constructor registers request handlers on Game, and each handler changes the state maps and then
 * returns state(...), which rebuilds the full caseGetAll payload from blocks() and merges in any
 * extra keys. A case usually moves pending → setSlot → caseActivateSlot (starts the timer) →
 * claimSlot. Claimed rewards are read from the request and applied through player.apply and
 * grant().
 */
package fft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Reward cases: the four slots, the pending queue, the open timers and the
 *  roll itself (unique-card draw, then guaranteed cash/gold), plus free gifts
 *  and the store listing. */
public final class Cases {
    // error codes sent back to the client
    static final long PENDING_INVALID = 2210;
    static final long ALL_FULL = 2182;
    static final long INSTANT_INVALID = 3028;
    static final long PENDING_ID_INVALID = 3043;
    static final long SLOT_EMPTY = 3044;
    static final long CLEAR_INVALID = 3411;
    static final long GIFTS_NOT_READY = 3424;

    /**
     * SLOTS is the length slots() pads to and the bound for every slot index check; slot ids on
     * the wire run from 1 to SLOTS.
     */
    static final int SLOTS = 4;
    /**
     * Used only to decide whether setPending increments slotCaseCount; a slot-category case with
     * any other type is still queued but not counted.
     */
    static final String[] SLOT_TYPES = {"Common", "Uncommon", "Rare", "Epic", "Legendary"};
    /**
     * Rarest first; roll() walks the rarity bands in this order, so the rarer bands take their
     * kinds and copies before the leftover draw.
     */
    static final String[] RARITIES = {"Legendary", "Epic", "Rare", "Uncommon", "Common"};

    final Game game;
    final Player player;
    /**
     * One Random is shared by the kind counts, pool shuffles, copy spreading and the cash bonus.
     */
    final Random rnd = new Random();

    Cases(Game g, Player player) {
        this.game = g; this.player = player;

        g.on("caseGetAll", r -> state(null));
        g.on("caseSetPending", this::setPending);
        g.on("caseSetSlot", this::setSlot);
        g.on("caseActivateSlot", r -> {
            Map<String, Object> s = slot(r);
            // The duration comes from the sheet's timeToOpen, or 3 hours if the row or column is
            // missing; e.g. 1.5 hours gives available = now + 5400. Activating a slot again
            // restarts its timer.
            double hours = hours(J.str(s, "caseID", ""));
            s.put("available", Game.now() + Math.round(hours * 3600));
            return state(null);
        });
        // shortens a running open timer by timeReduction hours, never below now
        g.on("caseUpdateTimingSlot", r -> {
            Map<String, Object> s = slot(r);
            // timeReduction defaults to 1 hour (3600 s). A slot whose available is 0 has never
            // been activated and is left unchanged; e.g. available = now+7200 with a reduction of
            // 0.5 gives now+5400.
            long secs = Math.round(J.dbl(r.p, "timeReduction", 1) * 3600);
            if (J.lng(s, "available", 0) > 0)
                s.put("available", Math.max(Game.now(), J.lng(s, "available", 0) - secs));
            return state(null);
        });
        g.on("caseClaimSlot", this::claimSlot);
        g.on("caseClaimInstant", r -> {
            // Removes the pending entry first, then grants whatever items the request carries;
            // nothing is rolled here.
            if (pending().remove(r.s("pendingCaseID")) == null)
                throw new Game.Fail(INSTANT_INVALID, "no such case");
            return state(grant(r));
        });
        // opens a pending case whose contents were rolled in advance
        g.on("caseOpenPending", r -> {
            // Contents are only read here and never rolled, so they must have been stored earlier
            // by rollAllPending; only contents.items is applied.
            Map<String, Object> p = J.asMap(pending().remove(r.s("pendingCaseID")));
            if (p == null) throw new Game.Fail(INSTANT_INVALID, "no such case");
            Map<String, Object> items = player.apply(
                    J.asMap(J.asMap(p.get("contents")) == null ? null
                            : J.asMap(p.get("contents")).get("items")));
            return state(J.map("items", items));
        });
        g.on("caseClearPending", r -> {
            if (pending().remove(r.s("pendingCaseID")) == null)
                throw new Game.Fail(CLEAR_INVALID, "no such case");
            return state(null);
        });
        g.on("caseClearSlot", r -> {
            // Unlike slot(), an out-of-range id is ignored rather than rejected, and clearing an
            // already empty slot succeeds.
            int i = (int) r.n("caseSlotID", 0) - 1;
            if (i >= 0 && i < SLOTS) slots().set(i, null);
            return state(null);
        });
        g.on("caseGetPending", r -> state(null));

        g.on("giftsGet", r -> J.map("gifts", gifts(), "ok", 1L));
        g.on("giftsClaim", this::claimGift);
    }

    // ---- state shape: cases{slots,pending,...} ------------------------------

    Map<String, Object> caseState() { return J.m(player.root(), "cases"); }

    List<Object> slots() {
        List<Object> s = J.l(caseState(), "slots");
        while (s.size() < SLOTS) s.add(null);
        // Padding with nulls keeps indexes 0..SLOTS-1 valid for get/set even when the stored list
        // is shorter.
        return s;      // index-stable; null = empty slot
    }

    public Map<String, Object> pending() { return J.m(caseState(), "pending"); }

    /** Sheet record for a case id, whichever table it lives in. */
    public Map<String, Object> caseRow(String id) {
        Map<String, Object> r = game.sheets.row("Common", "SlotCases", id);
        return r != null ? r : game.sheets.row("Common", "InstantCases", id);
    }

    double hours(String id) {
        return J.dbl(caseRow(id), "timeToOpen", 3);
    }

    Map<String, Object> slot(Game.Req r) throws Game.Fail {
        // caseSlotID 1 maps to index 0; a missing or 0 id gives -1 and fails with SLOT_EMPTY, as
        // does any valid index that holds null.
        int idx = (int) r.n("caseSlotID", 0) - 1;      // wire id is 1-based
        Map<String, Object> s = idx >= 0 && idx < SLOTS ? J.asMap(slots().get(idx)) : null;
        if (s == null) throw new Game.Fail(SLOT_EMPTY, "slot empty");
        return s;
    }

    /** Each queued case gets a sequential id ("p1", "p2"…) from a counter kept in
     *  the case state. */
    String newPendingId() {
        // The counter starts at 1 when absent and only ever grows, so an id is not reused after
        // its case is removed.
        long n = J.lng(caseState(), "nextPending", 1);
        caseState().put("nextPending", n + 1);
        return "p" + n;
    }

    /** Add a case to the pending queue. Returns the pending id. */
    public String addPending(String caseId, String type, String league, String category) {
        String id = newPendingId();
        // Null arguments are stored as empty strings, and a null category becomes "instant";
        // opened and waitTime start at 0 and are not read in this class.
        pending().put(id, J.map(
                "caseID", caseId != null ? caseId : "",
                "type", type != null ? type : "",
                "caseLeague", league != null ? league : "",
                "category", category != null ? category : "instant",
                "opened", 0L, "waitTime", 0L));
        return id;
    }

    /** Apply granted rewards and bundle what a claim-style response carries:
     *  items, new cars (carsAdd) and the car parts. */
    Map<String, Object> grant(Game.Req r) throws Game.Fail {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> items = player.apply(J.asMap(r.p.get("items")));
        // The garage call receives both the cars and the parts maps; a non-null result means cars
        // were granted.
        Map<String, Object> cars = game.garage.grantCars(
                J.asMap(r.p.get("carsAdd")), J.asMap(r.p.get("carParts")));
        if (!items.isEmpty()) out.put("items", items);
        if (cars != null) out.put("carsAdd", cars);
        // The full parts listing is included whenever the request carried a parts map or any car
        // was granted, not just when parts changed.
        if (r.p.get("carParts") instanceof Map || cars != null) out.put("carParts", game.garage.partsWire());
        return out;
    }

    /** The caseGetAll payload shape: counters, slots and pending cases. */
    public Map<String, Object> blocks() {
        List<Object> slotsOut = new ArrayList<>();
        List<Object> s = slots();
        for (int i = 0; i < SLOTS; i++) {
            Map<String, Object> slot = J.asMap(s.get(i));
            if (slot == null) slotsOut.add(J.map("empty", 1L));
            else slotsOut.add(J.map(
                    "slotNumber", (long) (i + 1), "caseID", J.str(slot, "caseID", ""),
                    "caseType", J.str(slot, "caseType", ""),
                    "caseLeague", J.str(slot, "caseLeague", ""),
                    "available", J.lng(slot, "available", 0)));
        }
        // slotCaseCount lives in the case state, but missionCaseCount is read from the player's
        // missions map, where setPending increments it.
        return J.map("slotCaseCount", J.lng(caseState(), "slotCaseCount", 0),
                "missionCaseCount", J.lng(J.asMap(player.root().get("missions")), "missionCaseCount", 0),
                "cases", slotsOut,
                "pendingCases", J.copy(pending()));
    }

    Map<String, Object> state(Map<String, Object> extra) {
        Map<String, Object> out = blocks();
        if (extra != null) out.putAll(extra);
        return out;
    }

    // ---- wires --------------------------------------------------------------

    Map<String, Object> setPending(Game.Req r) throws Game.Fail {
        Map<String, Object> out = player.apply(J.asMap(r.p.get("items")));
        String id = r.s("caseID"), type = r.s("caseType"), cat = r.s("caseCategory");
        // A case is accepted if its id has a sheet row or, failing that, if any caseType is given,
        // so unknown ids with a type still queue.
        if (caseRow(id) == null && type == null)
            throw new Game.Fail(PENDING_INVALID, "unknown case");
        addPending(id, type, r.s("caseLeague"), cat);
        // count mission and slot cases
        Map<String, Object> ms = J.m(player.root(), "missions");
        if ("MissionsStar".equals(type))
            ms.put("missionCaseCount", J.lng(ms, "missionCaseCount", 0) + 1);
        // Counted only when the category is exactly "slot" and the type is one of SLOT_TYPES.
        if ("slot".equals(cat) && Arrays.asList(SLOT_TYPES).contains(type))
            caseState().put("slotCaseCount", J.lng(caseState(), "slotCaseCount", 0) + 1);
        // notify prize, event and league tracking
        if (r.p.get("prizeID") != null) game.onPrizeClaimed(r.n("prizeID", 0));
        // Called for every queued case, including one with a null id; the league hook below is
        // skipped when the id is null.
        game.events.specialPrizeClaimed(id);
        if (id != null) game.races.leaguePrizeClaimed(id, r.s("caseLeague"));
        return state(out.isEmpty() ? null : J.map("items", out));
    }

    Map<String, Object> setSlot(Game.Req r) throws Game.Fail {
        String pendingId = r.s("pendingCaseID");
        Map<String, Object> p = J.asMap(pending().get(pendingId));
        if (p == null) throw new Game.Fail(PENDING_INVALID, "no such pending case");
        List<Object> s = slots();
        boolean placed = false;
        // The first empty slot from index 0 wins. The pending entry is removed only after a slot
        // is found, so an ALL_FULL failure leaves it queued.
        for (int i = 0; i < SLOTS; i++) {
            if (s.get(i) == null) {
                s.set(i, J.map("caseID", J.str(p, "caseID", ""),
                        "caseType", J.str(p, "type", ""),
                        "caseLeague", J.str(p, "caseLeague", ""),
                        "available", 0L));
                placed = true; break;
            }
        }
        if (!placed) throw new Game.Fail(ALL_FULL, "all slots full");
        pending().remove(pendingId);
        return state(null);
    }

    Map<String, Object> claimSlot(Game.Req r) throws Game.Fail {
        Map<String, Object> cost = J.asMap(r.p.get("cost"));
        if (r.p.get("pendingCaseID") != null) {
            if (!pending().containsKey(r.s("pendingCaseID")))
                throw new Game.Fail(PENDING_ID_INVALID, "no such case");
        } else {
            Map<String, Object> slot = slot(r);
            long avail = J.lng(slot, "available", 0);
            // a free claim before the timer ran out is only logged
            if (cost == null && (avail <= 0 || avail > Game.now() + 5))
                Log.e("caseClaimSlot before the timer: available=" + avail);
        }
        // every cost entry is charged as a negative amount
        Map<String, Object> spend = new LinkedHashMap<>();
        if (cost != null) {
            for (Map.Entry<String, Object> e : cost.entrySet())
                spend.put(e.getKey(), -Math.abs(J.lng(e.getValue(), 0)));
        }
        Map<String, Object> out = player.apply(spend);
        // charged is true only if apply reported any changed item; those keys are echoed below.
        boolean charged = !out.isEmpty();
        Map<String, Object> res = grant(r);
        if (charged) {
            // echo the updated balances of what was charged
            Map<String, Object> items = J.m(res, "items");
            for (String c : out.keySet())
                items.put(c, J.map("qty", player.qty(c)));
        }
        // The case is removed only after grant() succeeds, so a failing grant leaves the pending
        // entry or slot in place.
        if (r.p.get("pendingCaseID") != null) pending().remove(r.s("pendingCaseID"));
        else slots().set((int) r.n("caseSlotID", 0) - 1, null);
        return state(res);
    }

    // ---- the roll: unique cards + guaranteed cash/gold ----------------------

    List<String> ownedCars(String rarity) {
        List<String> out = new ArrayList<>();
        for (Object o : game.garage.cars().values()) {
            Map<String, Object> car = J.asMap(o);
            // Loaned cars, cars without a sheet row, and cars already at MAX_LEVEL with more than
            // 230 cards are never offered as card rewards.
            if (car.get("loanExpires") != null) continue;     // loaned cars are skipped
            String name = J.str(car, "name", "");
            Map<String, Object> meta = game.sheets.row("Cars", "car", name);
            if (meta == null) continue;
            if (game.garage.level(car) >= Garage.MAX_LEVEL
                    && player.qty("u_" + name) > 230) continue;
            // A null rarity accepts every remaining owned car.
            if (rarity == null || rarity.equals(J.str(meta, "rarity", "")))
                out.add(name);
        }
        return out;
    }

    /** Picks up to maxCards shuffled owned cars of the rarity (any owned car if none
     *  match) and spreads totalCards copies among them; with no eligible car or no
     *  copies, pays cash instead. */
    void addCards(Map<String, Object> out, int maxCards, long totalCards, String rarity) {
        List<String> pool = ownedCars(rarity);
        if (pool.isEmpty()) pool = ownedCars(null);
        if (pool.isEmpty() || totalCards <= 0) {
            // With no usable car, or no copies, cash is paid at 20 per copy with a minimum of one
            // copy; e.g. 5 copies give 100 cash and 0 copies give 20.
            out.put("c_Cash", J.lng(out.get("c_Cash"), 0) + Math.max(1, totalCards) * 20);
            return;
        }
        Collections.shuffle(pool, rnd);
        // At least one car is picked even when maxCards is 0 or less, and never more than the pool
        // holds.
        int take = Math.max(1, Math.min(maxCards, pool.size()));
        List<String> picks = pool.subList(0, take);
        long[] copies = new long[picks.size()];
        if (picks.size() == 1) {
            copies[0] = totalCards;
        } else {
            // Each copy goes to a random pick independently, so some picks can get none; those are
            // skipped when writing items.
            for (long i = 0; i < totalCards; i++) copies[rnd.nextInt(picks.size())]++;
        }
        for (int i = 0; i < picks.size(); i++)
            if (copies[i] > 0)
                out.put("u_" + picks.get(i), J.lng(out.get("u_" + picks.get(i)), 0) + copies[i]);
    }

    public Map<String, Object> roll(String id) {
        Map<String, Object> c = caseRow(id);
        Map<String, Object> items = new LinkedHashMap<>();
        // An id with no sheet row yields a flat 500 cash.
        if (c == null) { items.put("c_Cash", 500L); return items; }
        long used = 0, usedKinds = 0;
        for (String rarity : RARITIES) {
            long unique = J.lng(c, "unique" + rarity, 0);
            long maxCards = J.lng(c, "max" + rarity, 0);
            if (unique < 1 || maxCards < 1) continue;
            // The number of distinct cars is uniform in 1..unique, and the band's max value is the
            // total copies spread among them.
            int kinds = rnd.nextInt((int) unique) + 1;
            addCards(items, kinds, maxCards, rarity);
            used += maxCards;
            usedKinds += kinds;
        }
        // Leftovers go to any rarity; e.g. uniqueCards 5 and totalCards 20 after bands using 2
        // kinds and 12 copies leave 3 kinds sharing 8 copies.
        long uniqueLeft = J.lng(c, "uniqueCards", 0) - usedKinds;
        long totalLeft = J.lng(c, "totalCards", 0) - used;
        if (uniqueLeft >= 1 && totalLeft >= 1)
            addCards(items, (int) uniqueLeft, totalLeft, null);
        long cash = J.lng(c, "guaranteedCash", 0);
        if (cash >= 1)
            items.put("c_Cash", J.lng(items.get("c_Cash"), 0)
                    + cash + Math.round(rnd.nextDouble() * cash * 0.25 / 10) * 10);
        long gold = J.lng(c, "guaranteedGold", 0);
        if (gold >= 1) items.put("c_Gold", J.lng(items.get("c_Gold"), 0) + gold);
        // Ensures a roll is never empty.
        if (items.isEmpty()) items.put("c_Cash", 100L);
        return items;
    }

    /** The given number of cards for one owned Epic car. */
    public Map<String, Object> rollEpic(long copies) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Falls back to any owned car when no Epic qualifies, and to cash when no car qualifies at
        // all.
        addCards(out, 1, copies, "Epic");
        return out;
    }

    /** Rolls the contents of every pending case that has none yet. */
    public void rollAllPending() {
        for (Object o : pending().values()) {
            Map<String, Object> e = J.asMap(o);
            // Cases that already have contents keep them, so repeated calls never reroll.
            if (e != null && !(e.get("contents") instanceof Map))
                e.put("contents", J.map("items", roll(J.str(e, "caseID", ""))));
        }
    }

    // ---- free gifts ---------------------------------------------------------

    Map<String, Object> giftState() {
        Map<String, Object> g = J.m(player.root(), "gifts");
        long now = Game.now();
        String set = J.str(g, "giftSet", "");
        long slot = J.lng(g, "slot", 0);
        // A new cycle starts when no set is assigned yet, or when all gifts of the set are taken
        // (slot 0) and the refresh time has passed.
        if (set.isEmpty() || (slot == 0 && now >= J.lng(g, "refreshAt", 0))) {
            // new cycle: rotate the gift set, reset slots, start the claim timer
            List<Map<String, Object>> order = game.sheets.rows("Common", "FreeGiftsOrder");
            // setIndex starts at -1, so the first cycle uses row 0; the index wraps, e.g. with 3
            // rows, cycle 4 picks row 1.
            long cycle = J.lng(g, "setIndex", -1) + 1;
            g.put("setIndex", cycle);
            g.put("giftSet", order.isEmpty() ? "" : J.str(order.get((int) (cycle % order.size())), "id", ""));
            g.put("slot", 1L);
            // The refresh interval defaults to 12 hours.
            long reset = J.lng(game.sheets.settings("Common"), "freeGiftResetTime", 12);
            g.put("refreshAt", now + reset * 3600);
            // claimAt = now makes the first gift of a new cycle claimable at once.
            g.put("claimAt", now);
        }
        return g;
    }

    public Map<String, Object> gifts() {
        Map<String, Object> g = giftState();
        long slot = J.lng(g, "slot", 1);
        return J.map("freeGiftSlot", slot, "giftSet", J.str(g, "giftSet", ""),
                "timers", J.map("refresh", slot == 0 ? J.lng(g, "refreshAt", 0) : 1L,
                        "claim", J.lng(g, "claimAt", 0)));
    }

    Map<String, Object> claimGift(Game.Req r) throws Game.Fail {
        Map<String, Object> g = giftState();
        long slot = J.lng(g, "slot", 1);
        // giftIndex must name the currently open slot and its claim timer must have elapsed
        if (r.n("giftIndex", -1) != slot || slot == 0 || Game.now() + 5 < J.lng(g, "claimAt", 0))
            throw new Game.Fail(GIFTS_NOT_READY, "gift not ready");
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> items = player.apply(J.asMap(r.p.get("items")));
        if (!items.isEmpty()) out.put("items", items);
        if (r.s("caseID") != null)
            addPending(r.s("caseID"), null, null, r.s("caseCategory"));
        // Slots advance 1 → 2 → 3 → 0, and slot 0 waits for refreshAt in giftState.
        g.put("slot", slot < 3 ? slot + 1 : 0L);     // after slot 3: wait for the refresh
        // The wait between gifts defaults to 4 hours.
        long claim = J.lng(game.sheets.settings("Common"), "freeGiftClaimTime", 4);
        g.put("claimAt", Game.now() + claim * 3600);
        out.put("gifts", gifts());
        return state(out);
    }

    /** The store listing, grouped by section: gold-priced cases, cash packs,
     *  active gold packs, card packs from the garage and the remove-ads item. */
    public Map<String, Object> store() {
        List<Object> cases = new ArrayList<>(), cash = new ArrayList<>(),
                gold = new ArrayList<>(), misc = new ArrayList<>();
        // itemID runs across all sections in listing order, so it shifts whenever a row is added
        // or skipped in an earlier section.
        long id = 1;
        // cases for gold
        for (Map<String, Object> r : game.sheets.rows("Common", "StoreCases")) {
            long goldCost = J.lng(r, "goldCost", 0);
            // Rows without a positive gold cost are left out of the case section.
            if (goldCost <= 0) continue;
            cases.add(J.map("itemID", id, "legacySheetReference", J.str(r, "id", ""),
                    "item", J.map("type", Sheets.ref(r.get("storeCase")),
                            "category", "case", "qty", 1L), "cost", J.map(
                            "type", "gold", "qty", J.lng(r, "goldCost", 0))));
            id++;
        }
        // cash packs
        for (Map<String, Object> p : game.sheets.rows("Common", "CashPacks")) {
            cash.add(J.map("itemID", id, "legacySheetReference", J.str(p, "id", ""),
                    "item", J.map("type", "c_Cash", "category", "currency",
                            "qty", J.lng(p, "cash", 0)), "cost", J.map(
                            "type", "gold", "qty", J.lng(p, "goldCost", 0))));
            id++;
        }
        // gold packs: only active rows, listed as in-app purchases with zero cost
        for (Map<String, Object> p : game.sheets.rows("Common", "GoldPacks")) {
            if (!J.bool(p, "isActive", false)) continue;
            gold.add(J.map("itemID", id, "legacySheetReference", J.str(p, "id", ""),
                    "item", J.map("type", "c_Gold", "category", "currency",
                            "qty", J.lng(p, "gold", 0)),
                    "cost", J.map("type", "iap", "qty", 0L)));
            id++;
        }
        // "remove ads": offered only until owned
        if (!game.iap.owns("removeAds"))
            misc.add(J.map("itemID", id, "legacySheetReference", "removeAds",
                    "item", J.map("type", "NoAds", "category", "special", "qty", 1L),
                    "cost", J.map("type", "iap", "qty", 0L)));
        return J.map("sections", J.map(
                "cases", J.map("items", cases),
                "cashPack", J.map("items", cash),
                "goldPack", J.map("items", gold),
                "purchaseCards", game.garage.cardStore(),
                "misc", J.map("items", misc)));
    }
}
