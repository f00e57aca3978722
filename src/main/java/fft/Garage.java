/*
 * Keeps a player's cars under the profile's garage map and answers the client's car messages. The
 * constructor registers one handler per message name with Game; each per-car handler finds the car
 * by guid through need, changes the stored map in place and returns it shaped by wire. Damage
 * heals lazily, because normalise runs every time a car is shaped for output, so the stored damage
 * and next values are only current after that call. Rewards go through player.apply for items,
 * mergeParts for parts and createCar for cars. The card store keeps its offers and countdown under
 * garage.cardStore and is re-rolled on reads.
 */
package fft;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * The garage — car ownership, upgrades, body kits, repair timers and the card store.
 *
 * <h2>One canonical car shape</h2>
 * <p>A car lives in the profile's {@code garage.cars} map keyed by a <b>GUID</b>.
 * The client's {@code carID} <i>is</i> that GUID.
 *
 * <pre>{@code
 *   "<guid>": { "name","upgrade","display","preset","slots","bodykits":[...],
 *               "damage","next","interval","pi","loanExpires?" }
 * }</pre>
 *
 * <h2>Parts</h2>
 * <p>{@code carAdd} and {@code carsAdd} merge the granted {@code carParts} into
 * the profile's persistent owned-parts set.
 *
 * <h2>Upgrades</h2>
 * <p>The car's {@code upgrade} is a <b>percentage</b> (0‥10000 = levels 0‥19),
 * not a level: {@link #levelToPercent} / {@link #percentToLevel}.
 *
 * <p>Damage repairs itself over time: {@link #normalise} brings a car up to "now",
 * taking one damage point off for every repair interval that has passed.
 */
public final class Garage {

    /**
     * Codes passed to Game.Fail when a request is refused.
     */
    static final long CAR_ALREADY_OWNED = 611L;
    /**
     * Top upgrade level; also the divisor in the level and percentage conversions.
     */
    static final int MAX_LEVEL = 19;
    /**
     * Thrown by need for every handler whose carID names no stored car.
     */
    static final long NO_CAR = 951L;
    static final long REPAIR_DESYNC = 3223L;
    /**
     * Thrown by upgrade when the requested level is not exactly the next one.
     */
    static final long UPGRADE_DESYNC = 675L;

    final Game game;
    final Player player;
    /**
     * Used only to shuffle the card-store pool, and unseeded, so offers differ from run to run.
     */
    final Random rnd = new Random();

    /**
     * Every handler below closes over this instance, so all of them share the same profile state
     * through player.root().
     */
    Garage(Game game, Player player) {
        this.game = game;
        this.player = player;

        game.on("carAdd", new Game.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public Map<String, Object> handle(Game.Req req) throws Game.Fail {
                // One message name carries either a single car or a batch, and a map under carsAdd
                // selects the batch path.
                if (req.p.get("carsAdd") instanceof Map) return carsAdd(req);
                return carAdd(req);
            }
        });
        game.on("carGetAllDetails", new Game.Handler() {
            @Override
            public Map<String, Object> handle(Game.Req req) { return payload(); }
        });
        game.on("carGetDetails", new Game.Handler() {
            @Override
            public Map<String, Object> handle(Game.Req req) throws Game.Fail {
                // An unknown guid fails with NO_CAR before anything is shaped.
                return J.map("carDetails", wire(need(req)), "ok", 1L);
            }
        });
        game.on("carUpgrade", new Game.Handler() {
            @Override
            public Map<String, Object> handle(Game.Req req) throws Game.Fail {
                return upgrade(req);
            }
        });
        game.on("carCosmetics", new Game.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public Map<String, Object> handle(Game.Req req) throws Game.Fail {
                Map<String, Object> car = need(req);
                // Only display changes; a missing carDisplay leaves the car as it was but still
                // answers with its details.
                if (req.s("carDisplay") != null) car.put("display", req.s("carDisplay"));
                return J.map("carDetails", wire(car), "ok", 1L);
            }
        });
        game.on("carStoreBodykit", new Game.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public Map<String, Object> handle(Game.Req req) throws Game.Fail {
                Map<String, Object> car = need(req);
                List<Object> kits = J.l(car, "bodykits");
                String disp = req.s("carDisplay");
                // A null or already stored kit leaves the list unchanged, and the reply is the
                // same ok response, not an error.
                if (disp == null || kits.contains(disp)) {
                    return J.map("carDetails", wire(car), "ok", 1L);
                }
                // Kits never exceed the car's slots (5 when unset): with slots 5 and five kits
                // stored, a sixth is dropped silently.
                if (kits.size() >= J.lng(car, "slots", 5L)) {
                    return J.map("carDetails", wire(car), "ok", 1L);
                }
                kits.add(disp);
                return J.map("carDetails", wire(car), "ok", 1L);
            }
        });
        game.on("carRemoveBodykit", new Game.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public Map<String, Object> handle(Game.Req req) throws Game.Fail {
                Map<String, Object> car = need(req);
                List<Object> kits = J.l(car, "bodykits");
                // bodyKitSlot is 1-based, like the keys wire sends: slot 1 removes index 0, and a
                // missing or 0 value becomes -1 and is ignored. Removing shifts later kits down,
                // so wire renumbers them.
                int slot = (int) req.n("bodyKitSlot", 0L) - 1;
                if (slot >= 0 && slot < kits.size()) kits.remove(slot);
                return J.map("carDetails", wire(car), "ok", 1L);
            }
        });
        game.on("carBodykitSlots", new Game.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public Map<String, Object> handle(Game.Req req) throws Game.Fail {
                Map<String, Object> car = need(req);
                // The client's items are applied first as the purchase, then slots grows by one up
                // to 10: 9 becomes 10, and 10 stays 10 even though the items were applied.
                Map<String, Object> granted = player.apply(J.asMap(req.p.get("items")));
                car.put("slots", Math.min(10L, J.lng(car, "slots", 5L) + 1L));
                return withItems(J.map("carDetails", wire(car)), granted);
            }
        });
        game.on("carRepairNow", new Game.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public Map<String, Object> handle(Game.Req req) throws Game.Fail {
                Map<String, Object> car = need(req);
                Map<String, Object> granted = player.apply(J.asMap(req.p.get("items")));
                // Clearing both fields stops the repair timer at once, so the next normalise has
                // nothing to count.
                car.put("damage", 0L); car.put("next", 0L);
                return withItems(J.map("carDetails", wire(car)), granted);
            }
        });
        game.on("carSpeedupRepair", new Game.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public Map<String, Object> handle(Game.Req req) throws Game.Fail {
                Map<String, Object> car = need(req);
                // Normalising first means the skip applies to the timer that is actually left.
                normalise(car);
                if (J.lng(car, "damage", 0L) > 0) {
                    // Pulls the due time 1800 seconds earlier, then lets normalise count the ticks
                    // that are now due. With next = now+600 and interval 300, next becomes
                    // now-1200, and (1200/300)+1 = 5 points come off.
                    car.put("next", J.lng(car, "next", 0L) - 30L * 60L);
                    normalise(car);
                }
                return J.map("carDetails", wire(car), "ok", 1L);
            }
        });
        game.on("carSell", new Game.Handler() {
            @Override
            public Map<String, Object> handle(Game.Req req) {
                String carID = req.s("carID");
                // Removes by guid alone; an unknown guid removes nothing and the reply still
                // reports it as sold.
                cars().remove(carID);
                return J.map("soldCarID", carID, "ok", 1L);
            }
        });
        game.on("profileUpgradeCardsGet", new Game.Handler() {
            @Override
            public Map<String, Object> handle(Game.Req req) {
                // cardStore() is called with refresh on, so merely opening the store may re-roll
                // the offers.
                return J.map("store",
                        J.map("sections", J.map("purchaseCards", cardStore())),
                        "ok", 1L);
            }
        });
        game.on("profileUpgradeCardsClaim", new Game.Handler() {
            @Override
            public Map<String, Object> handle(Game.Req req) throws Game.Fail {
                return cardClaim(req);
            }
        });
    }

    // ---- state ---------------------------------------------------------

    Map<String, Object> state() { return J.m(player.root(), "garage"); }

    /** The profile's banked cars (guid → car). Created on demand. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> cars() { return J.m(state(), "cars"); }

    /** The persistent owned-parts set (category → [part,…]). */
    @SuppressWarnings("unchecked")
    Map<String, Object> parts() { return J.m(state(), "ownedParts"); }

    /** The car a guid names, or {@code null}. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> carByGuid(String guid) {
        // A null guid returns null without touching the map.
        return guid == null ? null : J.asMap(cars().get(guid));
    }

    /** The guid of a car by its internal name. */
    @SuppressWarnings("unchecked")
    public String guidOf(String name) {
        // A linear scan that returns the first car whose stored name matches (a missing name
        // counts as ""); name itself must not be null.
        for (Map.Entry<String, Object> e : cars().entrySet()) {
            if (name.equals(J.str(J.asMap(e.getValue()), "name", ""))) return e.getKey();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> need(Game.Req req) throws Game.Fail {
        // The shared guard every per-car handler goes through.
        Map<String, Object> car = carByGuid(req.s("carID"));
        if (car == null) throw new Game.Fail(NO_CAR, "no such car");
        return car;
    }

    /** Fold a granted-item effect map into a response; a response left with one key also gets {@code ok:1}. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> withItems(Map<String, Object> out, Map<String, Object> effect) {
        // Example: {carDetails} with an empty effect gains ok:1, while {carDetails, items} has two
        // keys and gets no ok.
        if (effect != null && !effect.isEmpty()) out.put("items", effect);
        if (out.size() == 1) out.put("ok", 1L);
        return out;
    }

    /** The {@code Cars} sheet row for an internal name. */
    @SuppressWarnings("unchecked")
    Map<String, Object> carRow(String name) {
        // Callers treat a null row as an unknown car.
        return game.sheets.row("Cars", "car", name);
    }

    /** The car's zero-based tier index — the index the repair-time table keys on. */
    @SuppressWarnings("unchecked")
    int tierIndex(String carName) {
        // "Tier3" gives 2, "Tier0" is raised to 0, a tier with no row value defaults to "Tier1"
        // and so 0, and text that does not parse also gives 0.
        String tier = J.str(carRow(carName), "tier", "Tier1");
        try {
            int n = Integer.parseInt(tier.replace("Tier", ""));
            return Math.max(0, n - 1);
        } catch (Exception e) { return 0; }
    }

    // ---- level ↔ percentage ---------------------------------------------

    /** A level as a stored upgrade percentage (0‥10000). */
    public static long levelToPercent(int level) {
        // Floored float arithmetic: level 1 gives 1/19*10000 = 526.3, stored as 526, and level 19
        // gives 10000.
        return (long) Math.floor((level / (float) MAX_LEVEL) * 10000.0f);
    }

    /** A stored upgrade percentage as a level, rounded up. */
    public static int percentToLevel(long percent) {
        // Rounding up undoes the floor above: 526 gives 0.9994, then 1. It also means any nonzero
        // percentage, even 1, counts as level 1.
        return (int) Math.ceil((percent / 10000.0f) * MAX_LEVEL);
    }

    /** A car's stored upgrade percentage as its level. */
    public int level(Map<String, Object> car) {
        // A car with no upgrade value is level 0.
        return percentToLevel(J.lng(car, "upgrade", 0L));
    }

    // ---- damage ---------------------------------------------------------
    //
    // The repair interval comes from the Upgrades sheet's RepairTimes table,
    // one row per tier and one value per level:
    //
    //     interval = clamp(1, 214, round(times * 60 / 100))

    /**
     * Bring a car up to <em>now</em>: every repair interval that has elapsed
     * takes one point off its damage and moves {@code next} on. A car with no
     * damage left has no timer.
     */
    public void normalise(Map<String, Object> car) {
        // Writes damage and next back into the car, so every caller that shapes a car also
        // advances its stored state.
        long damage = J.lng(car, "damage", 0L);
        long next = J.lng(car, "next", 0L);
        // At least 1, so the division is safe; new cars store interval 0 until their first hit.
        long interval = Math.max(1, J.lng(car, "interval", 1L));
        long now = Game.now();
        // Acts only on a damaged car whose timer is running and due. Example: damage 5, next 1000,
        // interval 300, now 1700 gives repaired = 700/300+1 = 3, damage 2 and next 1900, which is
        // after now again.
        if (damage > 0 && next > 0 && now >= next) {
            long repaired = (now - next) / interval + 1;       // repair ticks during the gap
            damage = Math.max(0, damage - repaired);
            next += repaired * interval;
        }
        // No damage means no timer; a negative stored damage is clamped to 0 here as well.
        if (damage <= 0) { damage = 0; next = 0; }
        car.put("damage", damage);
        car.put("next", next);
    }

    /** The repair interval for this car's tier and level. */
    @SuppressWarnings("unchecked")
    long interval(Map<String, Object> car) {
        // One RepairTimes row per tier, one value per level.
        String name = J.str(car, "name", "");
        List<Map<String, Object>> tiers = game.sheets.rows("Upgrades", "RepairTimes");
        // The tier index is clamped to the last RepairTimes row, so tiers above the table use its
        // top row.
        List<Object> times = J.asList(tiers.get(Math.min(tierIndex(name), tiers.size() - 1)).get("times"));
        // Clamp rather than assume a full table.
        int lvl = level(car);
        // The level is clamped to the last value in the row, and an empty row uses 60.
        double h = times.isEmpty() ? 60.0 : ((Number) times.get(Math.min(lvl, times.size() - 1))).doubleValue();
        // Example: a table value of 90 gives 54, 1000 gives 600 and is capped to 214, and 0 is
        // raised to 1.
        return Math.max(1, Math.min(214,
                Math.round(h * 60.0 / 100.0)));
    }

    /** Deal {@code pct} damage: normalise first, cap at 100. */
    public void addDamage(Map<String, Object> car, long pct) {
        // Repairs that fell due before this hit are counted first, so they are not lost under the
        // new damage.
        normalise(car);
        // Negative pct adds nothing, and damage 95 plus 20 is capped at 100.
        long damage = Math.min(100, J.lng(car, "damage", 0L) + Math.max(0, pct));
        long interval = interval(car);
        // Recomputed on every hit, so a level change since the last hit takes effect; normalise
        // reads this stored value.
        car.put("interval", interval);
        car.put("damage", damage);
        // A damaged car starts its repair clock; a car that reaches 0 stops it.
        if (damage > 0 && J.lng(car, "next", 0L) <= 0) car.put("next", Game.now() + interval);
        if (damage == 0) car.put("next", 0L);
    }

    /** The damage triplet a response carries. Normalises first, every time. */
    public Map<String, Object> damageWire(Map<String, Object> car) {
        // Because of this call, reading a car's details also changes the stored car.
        normalise(car);
        long damage = J.lng(car, "damage", 0L);
        // The interval is sent only while the car is damaged; otherwise 0.
        return J.map("damage", damage,
                "next", J.lng(car, "next", 0L),
                "changeInterval", damage > 0 ? J.lng(car, "interval", interval(car)) : 0L);
    }

    /** Shape a car for the wire. */
    public Map<String, Object> wire(Map<String, Object> car) {
        // Preset is sent as at least 1, slots default to 5 and display to "".
        Map<String, Object> out = J.map(
                "name", car.get("name"),
                "upgrade", J.lng(car, "upgrade", 0L),
                "display", J.str(car, "display", ""),
                "preset", Math.max(1L, J.lng(car, "preset", 1L)),
                "slots", J.lng(car, "slots", 5L));
        out.putAll(damageWire(car));
        // Body kits go out as a map keyed by their 1-based slot number as a string.
        Map<String, Object> kits = new LinkedHashMap<String, Object>();
        List<Object> list = J.l(car, "bodykits");
        // Example: kits [a, b] go out as {"1": a, "2": b}.
        for (int i = 0; i < list.size(); i++) kits.put(String.valueOf(i + 1), list.get(i));
        out.put("bodykitSlots", kits);
        // Only a loaned car carries loanExpires; a permanent car omits the key.
        if (car.get("loanExpires") != null) out.put("loanExpires", J.lng(car, "loanExpires", 0L));
        return out;
    }

    // ---- parts ------------------------------------------------------------

    /** Merge granted parts into the profile's set, category by category. */
    @SuppressWarnings("unchecked")
    void mergeParts(Map<String, Object> grant) {
        if (grant == null) return;
        Map<String, Object> have = parts();
        for (Map.Entry<String, Object> e : grant.entrySet()) {
            // Existing parts come first and new ones follow, with duplicates dropped: having [x,
            // y] and granted [y, z] gives [x, y, z]. Values that are neither lists nor maps add
            // nothing.
            Set<Object> merged = new LinkedHashSet<Object>(J.l(have, e.getKey()));
            Object v = e.getValue();
            if (v instanceof List) merged.addAll((List<Object>) v);
            // A category given as a map names its parts by its keys.
            else if (v instanceof Map) merged.addAll(((Map<String, Object>) v).keySet());
            // The merged result is written back into the category's list in place instead of
            // storing a new list.
            List<Object> out = J.l(have, e.getKey());
            out.clear();
            out.addAll(merged);
        }
    }

    /** The wire form of the owned-parts set. */
    public Map<String, Object> partsWire() {
        return J.asMap(J.copy(parts()));
    }

    // ---- cars add --------------------------------------------------------

    /**
     * Create a car and return its guid. {@code loanExpires} != null makes it a
     * loan.
     */
    public String createCar(String name, String display, long preset, long pi, Long loanExpires) {
        // Idempotent: a car already owned keeps its guid.
        String existing = guidOf(name);
        // Granting a car already held by name returns its guid and ignores the new display,
        // preset, pi and loanExpires, so it cannot turn an owned car into a loan.
        if (existing != null) return existing;

        String guid = UUID.randomUUID().toString();
        if (display == null || display.isEmpty()) {
            // The default display is the first line of the Cars sheet's `defaultParts`.
            display = J.str(carRow(name), "defaultParts", "Car=" + name).split("\n")[0];
        }

        // interval starts at 0 and is set by the first addDamage.
        Map<String, Object> car = J.map(
                "name", name, "upgrade", 0L, "display", display,
                "preset", Math.max(1L, preset), "slots", 5L,
                "bodykits", new ArrayList<Object>(), "damage", 0L, "next", 0L,
                "interval", 0L, "pi", pi);
        if (loanExpires != null) car.put("loanExpires", loanExpires);
        cars().put(guid, car);
        return guid;
    }

    /** carAdd — reward a single car + parts. */
    @SuppressWarnings("unchecked")
    Map<String, Object> carAdd(Game.Req req) throws Game.Fail {
        String carName = req.s("carName");
        // An unknown car fails with code 0 before any items are applied, so nothing is spent.
        if (carName == null || carRow(carName) == null) {
            throw new Game.Fail(0L, "unknown car " + carName);
        }
        // Items and parts are applied before the car is created; when the car is already owned,
        // createCar returns its guid and the items still count.
        Map<String, Object> effect = player.apply(J.asMap(req.p.get("items")));
        // The car's parts join the owned-parts set.
        mergeParts(J.asMap(req.p.get("carParts")));
        String guid = createCar(carName, req.s("carDisplay"),
                req.n("preset", 1L), req.n("pi", 0L), null);
        Map<String, Object> out = J.map("carID", guid, "carDetails", wire(carByGuid(guid)));
        // carParts is echoed back only when it was sent as a map.
        if (req.p.get("carParts") instanceof Map) out.put("carParts", req.p.get("carParts"));
        return withItems(out, effect);
    }

    /**
     * Materialise a {@code carsAdd} grant map: merge the parts, create each new
     * car, and report which were granted and which failed.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> grantCars(Map<String, Object> carsAdd, Map<String, Object> carParts) {
        // Parts are merged even when carsAdd is null, which then returns null.
        mergeParts(carParts);
        if (carsAdd == null) return null;
        List<Object> success = new ArrayList<Object>();
        List<Object> failed = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : carsAdd.entrySet()) {
            Map<String, Object> entry = J.asMap(e.getValue());
            String carName = e.getKey();
            // The map key is the default name, and an entry's own carName overrides it.
            if (entry != null) carName = J.str(entry, "carName", carName);
            // Already owned, or not in the sheet: report it, and add nothing.
            if (carRow(carName) == null || guidOf(carName) != null) {
                failed.add(J.map("carName", carName,
                        "reason", guidOf(carName) != null ? "owned" : "unknown"));
                continue;
            }
            String guid = createCar(carName, J.str(entry, "carDisplay", null),
                    J.lng(entry, "preset", 1L), J.lng(entry, "pi", 0L), null);
            Map<String, Object> wire = wire(carByGuid(guid));
            // The grant echoes the guid under which the car came back.
            wire.put("id", guid);
            success.add(wire);
        }
        return J.map("success", success, "failed", failed);
    }

    /** carsAdd — reward several cars at once. */
    @SuppressWarnings("unchecked")
    Map<String, Object> carsAdd(Game.Req req) throws Game.Fail {
        // Items are applied up front and are not undone for cars that fail.
        Map<String, Object> effect = player.apply(J.asMap(req.p.get("items")));
        Map<String, Object> grant = grantCars(J.asMap(req.p.get("carsAdd")),
                J.asMap(req.p.get("carParts")));
        // Replies with the whole owned-parts set, not just what this grant added.
        Map<String, Object> out = J.map("carsAdd", grant, "carParts", partsWire());
        return withItems(out, effect);
    }

    // ---- upgrade ---------------------------------------------------------

    @SuppressWarnings("unchecked")
    Map<String, Object> upgrade(Game.Req req) throws Game.Fail {
        Map<String, Object> car = need(req);
        int level = level(car);
        // A missing level becomes -1 and never matches.
        long target = req.n("carUpgradeLevel", -1L);
        // Only level+1, up to the cap, is accepted.
        if (target != level + 1 || target > MAX_LEVEL) {
            throw new Game.Fail(UPGRADE_DESYNC, "upgrade out of sync");
        }
        Map<String, Object> effect = player.apply(J.asMap(req.p.get("items")));
        // A client-supplied carUpgrade percentage is stored as sent; only when it is absent is the
        // target level converted. The next level read rounds it up.
        car.put("upgrade", req.n("carUpgrade", levelToPercent((int) target)));
        // pi keeps its old value when the request leaves it out.
        car.put("pi", req.n("pi", J.lng(car, "pi", 0L)));
        return withItems(J.map("carDetails", wire(car)), effect);
    }

    // ---- carGetAllDetails --------------------------------------------------

    /**
     * {@code carGetAllDetails} — every car on the wire, keyed by the
     * <b>car guid</b> the client calls {@code carID}.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> payload() {
        // Keeps the stored guid order, and every car is normalised as wire shapes it.
        Map<String, Object> cars = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : cars().entrySet()) {
            cars.put(e.getKey(), wire(J.asMap(e.getValue())));
        }
        Map<String, Object> out = J.map(
                "cars", cars,
                "carParts", partsWire(),
                "bonusUpgradePoints", J.lng(state(), "bonusUpgradePoints", 0L));
        // carHash = md5(sorted car names); a garage with no cars sends none.
        String hash = hash();
        // An empty garage or a failed digest leaves carHash out entirely.
        if (hash != null) out.put("carHash", hash);
        return out;
    }

    /**
     * md5 of the car names, sorted case-insensitively, concatenated with
     * nothing between them.
     */
    String hash() {
        List<String> names = new ArrayList<String>();
        for (Object c : cars().values()) {
            names.add(J.str(J.asMap(c), "name", ""));
        }
        if (names.isEmpty()) return null;
        // Example: names "b", "A", "c" join as "Abc" before hashing.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        StringBuilder joined = new StringBuilder();
        for (String n : names) joined.append(n);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(Server.UTF8));
            StringBuilder out = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the hash is 32 characters.
            for (byte b : md5) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Sum of all owned cars' upgrade levels + bonus points. */
    @SuppressWarnings("unchecked")
    public long upgradeLevelSum() {
        // Levels come from each car's stored percentage and are rounded up as in percentToLevel.
        long sum = J.lng(state(), "bonusUpgradePoints", 0L);
        for (Object c : cars().values()) {
            Map<String, Object> car = J.asMap(c);
            if (car.get("loanExpires") != null) continue;     // loans don't count
            sum += level(car);
        }
        return sum;
    }

    // ---- upgrade cards ----------------------------------------------------

    Map<String, Object> cardStore() { return cardStore(true); }

    /**
     * The rotating card store: three offers and a shared countdown, drawn from
     * the garage's cars and priced from Common/UpgradeCardsPurchaseCosts.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> cardStore(boolean refresh) {
        // Offers and countdown persist in the profile, so the same offers come back until a
        // re-roll.
        Map<String, Object> state = J.m(state(), "cardStore");
        long now = Game.now();
        // Offer only cards the player can spend: an owned, non-loaned car still
        // below the level cap.
        List<String> pool = new ArrayList<String>();
        for (Object c : cars().values()) {
            Map<String, Object> car = J.asMap(c);
            // The pool holds names, not guids, and leaves out loans and cars already at MAX_LEVEL.
            if (car.get("loanExpires") == null && level(car) < MAX_LEVEL) pool.add(J.str(car, "name", ""));
        }
        // A requested refresh happens only with cars to offer, fewer than three offers and nothing
        // bought yet; a passed countdown or an empty offer list forces a re-roll anyway.
        boolean shouldRefresh = refresh
                && !pool.isEmpty() && J.l(state, "items").size() < 3 && !anyPurchased(state);
        boolean stale = J.lng(state, "countdown", 0L) <= now
                || J.l(state, "items").isEmpty();
        if (stale || shouldRefresh) {
            Collections.shuffle(pool, rnd);
            List<String> offered = new ArrayList<String>();
            // With fewer than three names the pool wraps: [a, b] gives [a, b, a], one car fills
            // all three slots, and an empty pool yields no offers, so the store stays stale and
            // rolls again on every read.
            for (int i = 0; i < 3 && !pool.isEmpty(); i++) offered.add(pool.get(i % pool.size()));

            List<Object> items = new ArrayList<Object>();
            int slot = 1;
            for (String carName : offered) {
                // Cost keys off the car's rarity in UpgradeCardsPurchaseCosts.
                String rarity = J.str(carRow(carName), "rarity", "Common");
                Map<String, Object> costs = game.sheets.row("Common", "UpgradeCardsPurchaseCosts", rarity);
                // Slot 3 is the gold offer, with twice the cards.
                boolean isGold = slot == 3;
                // Slot 3 is the gold offer with 20 cards; slots 1 and 2 offer 10 for cash.
                long qty = isGold ? 20 : 10;
                long unitCash = J.lng(costs, "cash", 250L);
                long unitGold = J.lng(costs, "gold", 15L);
                // Example with the fallback costs: 250 cash times 10 gives 2500, and 15 gold times
                // 20 / 10 gives 30, never below 1.
                long price = isGold ? Math.max(1, unitGold * qty / 10)
                                   : unitCash * qty;
                items.add(J.map("itemID", (long) slot++,
                        "item", J.map("type", "u_" + carName, "category", "cards", "qty", qty),
                        "cost", J.map("type", isGold ? "gold" : "cash", "qty", price),
                        "purchased", 0L));
            }
            state.put("items", items);
            // Rounds up to the next multiple of 43200 seconds: now 50000 gives 2 × 43200 = 86400.
            state.put("countdown", (now / 43200 + 1) * 43200);   // next 12h boundary
        }
        return J.map("countdown", J.lng(state, "countdown", 0L),
                "items", J.copy(J.l(state, "items")));
    }

    /** Whether any offer in the store has already been bought. */
    @SuppressWarnings("unchecked")
    static boolean anyPurchased(Map<String, Object> state) {
        // Any nonzero purchased flag counts.
        for (Object i : J.l(state, "items")) if (J.lng(J.asMap(i), "purchased", 0L) != 0) return true;
        return false;
    }

    /**
     * cardClaim — redeem a card offer: apply the spend, grant the offer's item
     * and flip {@code purchased}.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> cardClaim(Game.Req req) throws Game.Fail {
        // Passing false keeps the current offers unless they are stale, so the itemID the client
        // sends still names the offer it saw.
        cardStore(false);   // roll the store only if it is stale or empty
        long itemID = req.n("itemID", -1L);
        Map<String, Object> store = J.m(state(), "cardStore");
        Map<String, Object> offer = null;
        for (Object o : J.l(store, "items")) {
            Map<String, Object> e = J.asMap(o);
            // itemIDs are the slot numbers 1 to 3; if several match, the last one wins.
            if (J.lng(e, "itemID", -2L) == itemID) offer = e;
        }
        // A missing or already-claimed offer is an error.
        if (offer == null || J.lng(offer, "purchased", 0L) != 0) {
            throw new Game.Fail(0L, "card offer gone");
        }
        // The client's items are applied as the spend before the offer's own item is granted.
        Map<String, Object> effect = player.apply(J.asMap(req.p.get("items")));   // the spend
        Map<String, Object> item = J.asMap(offer.get("item"));
        String type = J.str(item, "type", "");
        // Grant the offer's own item type and quantity.
        Map<String, Object> grant = J.map(type, J.lng(item, "qty", 0L));
        effect.putAll(player.apply(grant));
        offer.put("purchased", 1L);
        // This call runs with refresh on, but the offer just marked purchased blocks a refresh, so
        // only a passed countdown re-rolls the store here.
        return withItems(J.map("store", J.map("sections", J.map("purchaseCards", cardStore()))), effect);
    }
}
