/*
 * Registers the race request handlers on the game and keeps per-player race data under the "races"
 * entry of the save root: a record per race, a free-skip allowance and one state per versus. Each
 * race gets a record from newRace, keyed by an id built from a running counter. raceStart, raceEnd
 * and raceReward look that record up by raceID, and the first two create one when it is unknown.
 * end picks a mode from the record or from the request's fields, then hands the result to
 * versusEnd or to game.events. Skip and versus states are seeded with defaults the first time they
 * are read.
 */
package fft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** raceStart / raceEnd and the things that run through them. */
public final class Races {
    final Game game;
    final Player player;

    /** Race id to the mode its sheet belongs to. */
    final Map<String, String> modeOf = new HashMap<String, String>();

    /**
     * The constructor fills modeOf from every row of each sheet in MODE_SHEETS before registering
     * handlers; a race id listed on more than one sheet keeps the mode of the later sheet, since
     * put overwrites.
     */
    Races(Game g, Player player) {
        this.game = g;
        this.player = player;
        for (String[] sheet : MODE_SHEETS) {
            for (Map<String, Object> r : g.sheets.rows(sheet[0], sheet[1])) {
                modeOf.put(J.str(r, "id", ""), sheet[2]);
            }
        }

        g.on("raceStart", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) throws Game.Fail { return start(q); }
        });

        // raceGetOpponents returns fixed airace and position values whatever the request holds;
        // only the created record depends on it.
        g.on("raceGetOpponents", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) {
                Map<String, Object> r = newRace(q.s("raceType"), q.s("carID"), null);
                // The mode looked up by newRace is overwritten with versus so that end routes this
                // race to versusEnd, and the stored versusID tells versusEnd whose state to
                // update; end falls back to VERSUS_1V1 when the record has none.
                r.put("mode", "versus");
                r.put("versusID", q.s("versusID"));
                return J.map("raceID", r.get("raceID"), "airace", 1L, "position", 1L, "ok", 1L);
            }
        });

        g.on("raceEnd", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) { return end(q); }
        });

        // One handler serves both raceSkip and raceSkipSeries; skip tells them apart by q.id.
        Game.Handler skip = new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) throws Game.Fail { return skip(q); }
        };
        g.on("raceSkip", skip);
        g.on("raceSkipSeries", skip);
        g.on("raceGetSkipCount", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) { return J.map("skipDetails", skipDetails(), "ok", 1L); }
        });
        // raceAppSuspend can only raise the car's stored damage; an unknown race or car changes
        // nothing, and the reply is ok either way.
        g.on("raceAppSuspend", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) {
                Map<String, Object> r = J.asMap(races().get(q.s("raceID")));
                Map<String, Object> car = r == null ? null : game.garage.carByGuid(J.str(r, "carID", null));
                // carDamage arrives as a double and is rounded, e.g. 42.5 becomes 43.
                long damage = Math.round(J.dbl(q.p, "carDamage", 0.0));
                if (car != null && damage > J.lng(car, "damage", 0)) {
                    setDamage(car, damage);
                }
                return J.map("ok", 1L);
            }
        });
        g.on("raceReward", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) throws Game.Fail {
                // An unknown raceID pays zero, but player.apply still runs with a zero change, so
                // c_Cash is written back and returned with its current quantity. Example: raceCash
                // 100 and bonusCash 20 pay 240.
                Map<String, Object> r = J.asMap(races().get(q.s("raceID")));
                // Pays out twice the cash the race recorded.
                long cash = r != null ? 2 * (J.lng(r, "raceCash", 0) + J.lng(r, "bonusCash", 0)) : 0;
                return J.map("items", player.apply(J.map("c_Cash", cash)), "ok", 1L);
            }
        });
        // Shared handler that answers the ghost requests with ok and stores nothing.
        Game.Handler ok = new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) { return J.map("ok", 1L); }
        };
        g.on("raceSaveGhost", ok);
        g.on("raceGetChallengeGhosts", ok);
        // A league parameter becomes this versus's highestFlag; without one the stored flag is
        // only read, with an empty string when none is set.
        g.on("profileVersusFlag", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) {
                Map<String, Object> v = versusState(q.s("versusID"));
                if (q.s("league") != null) {
                    v.put("highestFlag", q.s("league"));
                }
                return J.map("highestFlag", J.str(v, "highestFlag", ""), "ok", 1L);
            }
        });

        game.on("statsChallengeLeaderboard", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) {
                return game.events.challengeBoard(q);
            }
        });
        // The list stays empty until versusEnd has counted at least one race for this versusID;
        // after that it holds one entry built from the player's score, with a copy returned as
        // userStats.
        game.on("statsVersusLeaderboard", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) {
                Map<String, Object> v = versusState(q.s("versusID"));
                if (J.lng(v, "races", 0) == 0) {
                    return J.map("items", new ArrayList<Object>(), "ok", 1L);
                }
                Map<String, Object> me = game.events.myEntry(1L, J.lng(v, "score", 0), null, 0L);
                return J.map("items", J.list(me), "userStats", J.copy(me), "ok", 1L);
            }
        });
    }

    /**
     * Every piece of race data hangs off the "races" entry of the save root: the id counter, the
     * last id, the records, the skip allowance and the versus states.
     */
    Map<String, Object> raceState() { return J.m(player.root(), "races"); }

    Map<String, Object> races() { return J.m(raceState(), "records"); }

    /** Records a new race; only the 40 most recent records are kept. */
    Map<String, Object> newRace(String type, String car, String level) {
        // "next" starts at 1 when missing and is advanced before the record is built, so ids
        // increase: the first race gets r000001, the next r000002.
        long n = J.lng(raceState(), "next", 1);
        raceState().put("next", n + 1);
        String id = String.format("r%06d", n);
        Map<String, Object> r = J.map("raceID", id, "raceType", type, "carID", car,
                "raceLevel", level, "mode", modeOf.get(type == null ? "" : type), "startedAt", Game.now());
        Map<String, Object> all = races();
        all.put(id, r);
        // Trimming removes the first key in iteration order, which is the oldest record only if
        // the records map keeps insertion order; "last" then points to the new id.
        if (all.size() > 40) {
            all.remove(all.keySet().iterator().next());
        }
        raceState().put("last", id);
        return r;
    }

    Map<String, Object> start(Game.Req q) throws Game.Fail {
        // A car with damage of 75 or more cannot start a race; the garage normalises the car
        // before its damage is compared, and an unknown car skips the check.
        Map<String, Object> car = game.garage.carByGuid(q.s("carID"));
        if (car != null) {
            game.garage.normalise(car);
            if (J.lng(car, "damage", 0) >= 75) {
                throw new Game.Fail(CAR_DAMAGE_TOO_HIGH, "car damage too high");
            }
        }
        // A known record, such as one made by raceGetOpponents, is reused with the request's car
        // and level and keeps its mode and versusID; otherwise a new record is made.
        Map<String, Object> race = q.s("raceID") == null ? null : J.asMap(races().get(q.s("raceID")));
        if (race == null) {
            race = newRace(q.s("raceType"), q.s("carID"), q.s("raceLevel"));
        } else {
            race.put("carID", q.s("carID"));
            race.put("raceLevel", q.s("raceLevel"));
        }
        // The reply carries the record's id, which differs from the request's raceID when that one
        // was unknown.
        Map<String, Object> r = J.map("raceID", race.get("raceID"), "ok", 1L);
        if (car != null) {
            r.put("carDamage", game.garage.damageWire(car));
        }
        return r;
    }

    /** Raises the car's damage to the given total, capped at 100; damage is never lowered here. */
    void setDamage(Map<String, Object> car, long total) {
        game.garage.normalise(car);
        // Example: with stored damage 30, a total of 120 is capped at 100 and adds 70 wear; a
        // total of 20 adds 0 because of the max with 0. Wear goes through the garage's addDamage
        // rather than being set directly.
        long wear = Math.max(0, Math.min(100, total) - J.lng(car, "damage", 0));
        game.garage.addDamage(car, wear);
    }

    /** Ends a race. The mode comes from the race record unless the request's fields imply one. */
    Map<String, Object> end(Game.Req q) {
        // end never fails on the race id: a missing or unknown raceID makes a blank record with no
        // type, car or level.
        Map<String, Object> race = q.s("raceID") == null ? null : J.asMap(races().get(q.s("raceID")));
        if (race == null) {
            race = newRace(null, null, null);
        }
        String mode = J.str(race, "mode", null);
        // A score field forces challenge, unless the record is already in leaderboard mode, which
        // stays leaderboard; a versus record sent a score becomes challenge. Without score, having
        // both raceCash and bonusCash selects chain; otherwise the record's own mode stands.
        if (q.p.containsKey("score")) {
            mode = J.str(race, "mode", "challenge").equals("leaderboard") ? "leaderboard" : "challenge";
        } else if (q.p.containsKey("raceCash") && q.p.containsKey("bonusCash")) {
            mode = "chain";
        }
        // The results are stored on the record before any mode handling, and raceReward later pays
        // from these cash values.
        race.put("ended", Game.now());
        race.put("won", q.n("won", 0));
        race.put("raceCash", q.n("raceCash", 0));
        race.put("bonusCash", q.n("bonusCash", 0));

        Map<String, Object> r = J.map("ok", 1L, "won", q.n("won", 0));
        Map<String, Object> car = game.garage.carByGuid(J.str(race, "carID", null));
        // Damage is applied only when the request carries carDamage and the record's car exists,
        // and it can only raise damage.
        if (car != null && q.p.get("carDamage") != null) {
            setDamage(car, Math.round(J.dbl(q.p, "carDamage", 0.0)));
            r.put("carDamage", game.garage.damageWire(car));
        }

        // Offers are reported when the takedowns move the hero event into its series phase.
        long takedowns = q.n("takedowns", 0);
        if (takedowns > 0) {
            // The phase is read before and after communityTakedowns so offers are reported only on
            // the change into series, not on every race while the event is already in that phase.
            boolean heldBefore = "series".equals(game.events.hero().get("phase"));
            game.events.communityTakedowns(takedowns);
            if (!heldBefore && "series".equals(game.events.hero().get("phase"))) {
                r.put("offersAvailable", game.iap.offersAvailable());
            }
        }

        // A versus result goes under "versus", while challenge, chain and series results are
        // merged into the reply's top level, so their keys can replace ok, won or carDamage.
        // Mission and training races add nothing. For series and ladder, a race counts as won only
        // when won is 1.
        if ("versus".equals(mode)) {
            r.put("versus", versusEnd(J.str(race, "versusID", VERSUS_1V1), q));
        } else if ("challenge".equals(mode) || "leaderboard".equals(mode)) {
            r.putAll(game.events.challengeRaceEnd(race, q));
        } else if ("chain".equals(mode)) {
            r.putAll(game.events.chainRaceEnd(race, q));
        } else if ("series".equals(mode) || "ladder".equals(mode)) {
            r.putAll(game.events.seriesRaceEnd(race, q.n("won", 0) == 1));
        }
        return r;
    }

    static final long CAR_DAMAGE_TOO_HIGH = 3169;
    static final String VERSUS_1V1 = "Versus_1v1";

    /** Sheet group, sheet name and the mode of the races listed there. */
    static final String[][] MODE_SHEETS = {
        {"Missions", "MissionRaces", "mission"},
        {"Series", "SeriesRaces", "series"},
        {"Events", "LadderEventRaces", "ladder"},
        {"Events", "LeaderboardEventRaces", "leaderboard"},
        {"Events", "ChainEventRaces", "chain"},
        {"Gameplay", "ChallengeRaces", "challenge"},
        {"Gameplay", "VersusRaces", "versus"},
        {"Gameplay", "TrainingRaces", "training"},
    };

    /**
     * Every read of the skip state runs the refill check first, using the current maxFreeRaceSkips
     * setting, which defaults to 1.
     */
    Map<String, Object> skipState() {
        Map<String, Object> sk = J.m(raceState(), "skip");
        long freePer = J.lng(game.sheets.settings("Gameplay"), "maxFreeRaceSkips", 1);
        refillSkips(sk, freePer);
        return sk;
    }

    /** Seeds a free-skip allowance, and refills it once "next" (the refill time) has passed. */
    static void refillSkips(Map<String, Object> sk, long freePer) {
        // Example: when the allowance runs out at time T, next becomes T plus a day; a read at or
        // after that time resets freeAvailable to freePer, numberUsed to 0 and next to 0. A next
        // of 0 means no refill is pending.
        if (!sk.containsKey("freeAvailable")
                || (J.lng(sk, "next", 0) > 0 && Game.now() >= J.lng(sk, "next", 0))) {
            sk.put("freeAvailable", freePer);
            sk.put("numberUsed", 0L);
            sk.put("next", 0L);
        }
    }

    /**
     * It goes through skipState again, so a call right after skip reports the reduced allowance.
     */
    public Map<String, Object> skipDetails() {
        Map<String, Object> sk = skipState();
        return J.map(
                "next", J.lng(sk, "next", 0),
                "maxFreeRaceSkip", J.lng(game.sheets.settings("Gameplay"), "maxFreeRaceSkips", 1),
                "freeAvailable", J.lng(sk, "freeAvailable", 1),
                "numberUsed", J.lng(sk, "numberUsed", 0));
    }

    /**
     * Paid items are applied first, and a failed apply (an item going below zero) throws before
     * the allowance or the counter changes.
     */
    Map<String, Object> skip(Game.Req q) throws Game.Fail {
        Map<String, Object> items = player.apply(J.asMap(q.p.get("items")));
        Map<String, Object> sk = skipState();
        long free = J.lng(sk, "freeAvailable", 0);
        // Only a request without items uses up a free skip; with free already at 0 the allowance
        // is left alone but numberUsed is still counted. next is set only when the count reaches
        // zero, which starts the refill timer once.
        if (J.asMap(q.p.get("items")) == null || J.asMap(q.p.get("items")).isEmpty()) {
            if (free > 0) {
                sk.put("freeAvailable", free - 1);
                if (free - 1 == 0) {
                    sk.put("next", Game.now() + Events.DAY); // refill next day
                }
            }
        }
        sk.put("numberUsed", J.lng(sk, "numberUsed", 0) + 1);
        Map<String, Object> out = J.map("ok", 1L, "raceSkipped", 1L, "skipDetails", skipDetails());
        if (!items.isEmpty()) {
            out.put("items", items);
        }
        String type = q.s("raceType");
        String mode = modeOf.get(type == null ? "" : type);
        // A series or ladder race type, or any raceSkipSeries call, creates a fresh record without
        // a car and passes it to seriesRaceEnd as won.
        if ("series".equals(mode) || "ladder".equals(mode)
                || "raceSkipSeries".equals(q.id)) {
            // A skipped series race counts as a won, finished race.
            Map<String, Object> rep = newRace(type, null, q.s("raceLevel"));
            rep.put("ended", Game.now());
            out.putAll(game.events.seriesRaceEnd(rep, true));
        }
        return out;
    }

    /**
     * Resolves the versus row's league references in their listed order; references with no
     * VersusLeagues row are dropped, and an unknown versusID gives an empty list.
     */
    List<Map<String, Object>> leagues(String versusID) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Map<String, Object> versus = game.sheets.row("Gameplay", "Versus", versusID);
        if (versus == null) {
            return out;
        }
        for (Object ref : J.asList(versus.get("leagues"))) {
            Map<String, Object> lg = game.sheets.row("Gameplay", "VersusLeagues", Sheets.ref(ref));
            if (lg != null) {
                out.add(lg);
            }
        }
        return out;
    }

    /** The last league in the list whose pointsToReach the score reaches. */
    String leagueByScore(String versusID, long score) {
        // This relies on list order rather than sorting: with thresholds 0, 100 and 300, a score
        // of 150 gives the second league. The result is null when no threshold is reached or the
        // list is empty.
        String league = null;
        for (Map<String, Object> lg : leagues(versusID)) {
            if (J.lng(lg, "pointsToReach", 0) <= score) {
                league = J.str(lg, "id", null);
            }
        }
        return league;
    }

    /**
     * A state is created on first read with score 0, rank 1 and the league reached at score 0 as
     * both league and bestLeague.
     */
    Map<String, Object> versusState(String versusID) {
        if (versusID == null) versusID = VERSUS_1V1;
        Map<String, Object> vs = J.m(J.m(raceState(), "versus"), versusID);
        if (!vs.containsKey("league")) {
            String league = leagueByScore(versusID, 0);
            vs.put("score", 0L);
            vs.put("rank", 1L);
            vs.put("league", league);
            vs.put("bestLeague", league);
        }
        return vs;
    }

    Map<String, Object> versusEnd(String versusID, Game.Req q) {
        Map<String, Object> vs = versusState(versusID);
        Map<String, Object> vrow = game.sheets.row("Gameplay", "Versus", versusID);
        // Without a Versus row numberOfOpponents defaults to 1, so a missing finish position
        // becomes place 2.
        long racers = J.lng(vrow, "numberOfOpponents", 1);
        long place = q.n("finishPosn", -1);
        // No valid position counts as last place.
        if (place < 1) {
            place = racers + 1;
        }
        // Points are awarded per finishing position from the current league's list.
        Map<String, Object> lrow = game.sheets.row("Gameplay", "VersusLeagues", J.str(vs, "league", ""));
        List<Object> awards = J.asList(lrow == null ? null : lrow.get("pointsPerPosition"));
        // The place indexes pointsPerPosition, clamped to its last entry: with awards 30, 10 and
        // -10, place 1 gives 30 and place 5 gives -10. The score is then kept at 0 or more.
        long change = awards.isEmpty() ? 0
                : J.lng(awards.get((int) Math.min(place - 1, awards.size() - 1)), 0);
        long score = Math.max(0, J.lng(vs, "score", 0) + change);
        String league = leagueByScore(versusID, score);
        vs.put("score", score);
        vs.put("league", league);
        vs.put("races", J.lng(vs, "races", 0) + 1);
        // Reaching a league above the best one so far records it and, if it has a prize case, marks it pending.
        List<Map<String, Object>> all = leagues(versusID);
        // Ids not found in the list leave best or now at -1, so a null league never counts as
        // above the best one. A pending prize stays set until leaguePrizeClaimed clears it.
        int best = -1;
        int now = -1;
        for (int i = 0; i < all.size(); i++) {
            String id = J.str(all.get(i), "id", "");
            if (id.equals(J.str(vs, "bestLeague", ""))) {
                best = i;
            }
            if (id.equals(league)) {
                now = i;
            }
        }
        if (now > best) {
            vs.put("bestLeague", league);
            if (!J.str(all.get(now), "prizeCaseType", "").isEmpty()) {
                vs.put("pendingPrizeLeague", league);
            }
        }
        // The table reports the stored rank, which versusEnd leaves unchanged.
        Map<String, Object> table = J.map("score", score, "change", change,
                "rank", J.lng(vs, "rank", 1), "league", league, "bestLeague", vs.get("bestLeague"));
        if (vs.get("pendingPrizeLeague") != null) {
            table.put("pendingPrizeLeague", vs.get("pendingPrizeLeague"));
        }
        return table;
    }

    /** Clears pending league prizes of the given case type; a null or empty league matches every versus. */
    public void leaguePrizeClaimed(String caseType, String league) {
        // A non-empty league filter matches either the versus id or the pending league id. The
        // pending entry is removed only when that league's prizeCaseType equals caseType, and
        // equals is called on caseType, so caseType must not be null.
        for (Map.Entry<String, Object> e : J.m(raceState(), "versus").entrySet()) {
            Map<String, Object> state = J.asMap(e.getValue());
            String held = state == null ? null : J.str(state, "pendingPrizeLeague", null);
            if (held == null) {
                continue;
            }
            if (league != null && !league.isEmpty() && !league.equals(e.getKey()) && !league.equals(held)) {
                continue;
            }
            if (caseType.equals(J.str(game.sheets.row("Gameplay", "VersusLeagues", held), "prizeCaseType", null))) {
                state.remove("pendingPrizeLeague");
            }
        }
    }

    /** The versus state of every Versus sheet row. */
    public Map<String, Object> versusPayload() {
        // It walks the Versus sheet rather than the stored states, so each row's state is seeded
        // by versusState. The event fields are fixed values; the pending prize and the flag appear
        // only when set.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map<String, Object> row : game.sheets.rows("Gameplay", "Versus")) {
            String id = J.str(row, "id", "");
            Map<String, Object> vs = versusState(id);
            Map<String, Object> p = J.map(
                    "eventStart", Events.EPOCH,
                    "eventEnd", 4102444800L,
                    "eventRoundID", 1L,
                    "league", vs.get("league"),
                    "score", J.lng(vs, "score", 0),
                    "rank", J.lng(vs, "rank", 1),
                    "bestLeague", vs.get("bestLeague"));
            if (vs.get("pendingPrizeLeague") != null) {
                p.put("pendingPrizeLeague", vs.get("pendingPrizeLeague"));
            }
            if (vs.get("highestFlag") != null) {
                p.put("highestFlag", vs.get("highestFlag"));
            }
            out.put(id, p);
        }
        return out;
    }
}
