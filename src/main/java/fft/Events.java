/*
 * Keeps one player's event state under the "events" map of the player root and turns it into
 * response payloads for daily challenges, weekly chain events and the HeroEscort community and
 * series event. The constructor builds race-to-event lookups from sheet rows and registers request
 * handlers. Race-end hooks (challengeRaceEnd, chainRaceEnd, seriesRaceEnd, communityTakedowns)
 * write state, and the payload builders read it back. Time is bucketed into days and weeks counted
 * from EPOCH, and these buckets pick the challenge and chain rotations. The hero event is a phase
 * machine (community, series, cooldown) that advance() moves forward lazily, so every hero reader
 * calls it first.
 */
package fft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Daily challenges, chain events and the community-goal special event
 * (HeroEscort), plus the payloads built around them. State lives under the
 * player's "events" map.
 */
public final class Events {

    final Game game;
    final Player pl;

    /**
     * The three lookups are filled once in the constructor; if a race is listed under several
     * rows, the row read last owns it, because put overwrites.
     */
    final Map<String, String> raceToChallenge = new HashMap<>();  // race -> challenge id
    final Map<String, String> raceToChain = new HashMap<>();      // race -> chain id
    final Map<String, String> raceToRound = new HashMap<>();      // race -> series round id

    Events(Game g, Player pl) {
        this.game = g;
        this.pl = pl;
        // Sheet rows are read only here, so rows added to the sheets later are not seen by this
        // instance's race lookups.
        for (Map<String, Object> c : g.sheets.rows("Gameplay", "Challenges"))
            for (Object r : J.asList(c.get("races")))
                raceToChallenge.put(Sheets.ref(r), J.str(c, "id", ""));
        for (Map<String, Object> c : g.sheets.rows("Events", "ChainEvents"))
            for (Object r : J.asList(c.get("races")))
                raceToChain.put(Sheets.ref(r), J.str(c, "id", ""));
        for (Map<String, Object> rr : g.sheets.rows("Series", "SeriesRounds"))
            for (Object r : J.asList(rr.get("races")))
                raceToRound.put(Sheets.ref(r), J.str(rr, "id", ""));

        // eventGetAllData bundles the same builders that the single-topic handlers return on their
        // own. These reads still change state: challenges() may assign prize IDs and prune old
        // rounds, and specialEvents() and community() run advance().
        g.on("eventGetAllData", new Game.Handler() { public Map<String, Object> handle(Game.Req q) {
            return J.map("challenges", challenges(), "specialEvents", specialEvents(),
                    "chainEvents", chainEvents(), "communityTotal", community());
        }});
        g.on("challengeGetAllData", new Game.Handler() { public Map<String, Object> handle(Game.Req q) {
            return J.map("challenges", challenges(), "ok", 1L);
        }});
        g.on("eventGetCommunity", new Game.Handler() { public Map<String, Object> handle(Game.Req q) {
            return J.map("communityTotal", community(), "ok", 1L);
        }});
        g.on("raceGetSpecialEvents", new Game.Handler() { public Map<String, Object> handle(Game.Req q) {
            return J.map("specialEvents", specialEvents(), "ok", 1L);
        }});
        g.on("raceSpecialEventAcknowledge", new Game.Handler() { public Map<String, Object> handle(Game.Req q) {
            return acknowledgeSpecial();
        }});
        g.on("raceChainJoin", new Game.Handler() { public Map<String, Object> handle(Game.Req q) throws Game.Fail {
            return chainJoin(q);
        }});
        g.on("raceChainAcknowledge", new Game.Handler() { public Map<String, Object> handle(Game.Req q) {
            return chainClaim(q);
        }});
        g.on("carAddSpecialEvent", new Game.Handler() { public Map<String, Object> handle(Game.Req q) {
            return addSpecialCar(q);
        }});
        // News is answered with an empty result list and an ok flag; nothing is stored.
        g.on("newsGet", new Game.Handler() { public Map<String, Object> handle(Game.Req q) {
            return J.map("results", new ArrayList<>(), "ok", 1L);
        }});
        g.on("newsRead", new Game.Handler() { public Map<String, Object> handle(Game.Req q) {
            return J.map("ok", 1L);
        }});
    }

    // ---------------------------------------------------------------
    // state
    // ---------------------------------------------------------------

    Map<String, Object> state() { return J.m(pl.root(), "events"); }

    // ---------------------------------------------------------------
    // bootstrap payload
    // ---------------------------------------------------------------

    static final long EPOCH = 1546819200L;   // origin of day/week numbering, in seconds
    static final long DAY = 86400L;
    static final long WEEK = 604800L;

    /**
     * Whole days since EPOCH by integer division. For example, now = EPOCH + 10*DAY + 5 gives day
     * 10, week 1, and weekStart EPOCH + 7*DAY. WEEK equals 7*DAY, so week boundaries always fall
     * on day boundaries.
     */
    static long day() { return (Game.now() - EPOCH) / DAY; }
    static long week() { return day() / 7; }
    static long weekStart() { return EPOCH + week() * WEEK; }

    // Fixed rotations: featured challenges cycle daily, chain events weekly.
    static final String[][] FEATURED = {
        {"Daily_Distance_Siberia", "Daily_Takedown_truenoRidgeRunner"},
        {"Daily_Distance_scbIndustrialPanic", "Daily_Takedown_truenoCanyon"},
        {"Daily_Distance_scbLandslideSiege", "Daily_Takedown_truenoGutterRun"},
        {"Daily_Distance_scbRidgeRunner", "Daily_Takedown_truenoCanyon"},
    };
    /**
     * Weekly chain slots, chosen by week modulo the slot count. A chain's position in its slot is
     * its chapter number, and the slot length is the chapter count that chainDict reports.
     */
    static final String[][] CHAIN_WEEKS = {
        {"HobbsEasy", "HobbsMedium", "HobbsHard"},
        {"BlondieEasy"},
        {"ShawEasy", "ShawMedium", "ShawHard"},
        {"TruenoEasy"},
    };

    /**
     * True when any chain in this week's slot starts with prefix. For example, week 6 selects slot
     * 6 % 4 = 2, the Shaw chains, so "Shaw" gives true.
     */
    static boolean rotationHas(String prefix) {
        for (String c : CHAIN_WEEKS[(int) (week() % CHAIN_WEEKS.length)])
            if (c.startsWith(prefix)) return true;
        return false;
    }

    /**
     * A deterministic mix of the string and salt. The same challenge and day always produce the
     * same round seed. The final mask keeps 31 bits, so the result is never negative.
     */
    static long hash(String s, long salt) {
        long h = salt ^ 0x3ffffffffffe5L;
        for (int i = 0; i < s.length(); i++) h = h * 31L + s.charAt(i);
        h ^= (h >>> 29);
        return h & 0x7fffffffL;
    }

    /**
     * The two base dailies are always present. The featured pair is picked by day modulo the table
     * length; on day 9 that is row 1. A featured id is added only if its Challenges row exists.
     * List order becomes the key order of the challenges payload.
     */
    List<String> liveChallenges() {
        List<String> ids = new ArrayList<>();
        ids.add("Daily_Distance");
        ids.add("Daily_Takedown");
        for (String id : FEATURED[(int) (day() % FEATURED.length)])
            if (game.sheets.row("Gameplay", "Challenges", id) != null) ids.add(id);
        return ids;
    }

    /**
     * citiesLadders is added only once a hero series has created its progress map.
     */
    public void userPayload(Map<String, Object> out) {
        out.put("skipDetails", game.races.skipDetails());
        out.put("versus", game.races.versusPayload());
        out.put("challenges", challenges());
        out.put("specialEvents", specialEvents());
        out.put("chainEvents", chainEvents());
        Map<String, Object> ladders = ladders();
        if (ladders != null) out.put("citiesLadders", ladders);
    }

    /**
     * Builds a single leaderboard row for this player from the account map, using the defaults
     * shown when a field is absent. The meta score is added under metaKey only when the challenge
     * defines one.
     */
    public Map<String, Object> myEntry(long rank, long score, String metaKey, long meta) {
        Map<String, Object> acct = J.m(pl.root(), "account");
        Map<String, Object> sd = J.map("score", score);
        if (metaKey != null) sd.put(metaKey, meta);
        return J.map(
            "position", rank,
            "userID", J.lng(acct, "userID", 1L),
            "name", J.str(acct, "displayName", "Guest"),
            "avatarID", J.lng(acct, "avatar", 0L),
            "avatarUrl", "",
            "country", J.str(acct, "countryCode", "??"),
            "carDetails", J.map("display", "", "pi", -1L),
            "scoreDetails", sd);
    }

    /**
     * Only the player's own row is known, so the leader list holds it only when its position is 4
     * or better; otherwise it is empty.
     */
    static List<Object> topFour(Map<String, Object> mine) {
        if (J.lng(mine, "position", 0) <= 4) return J.list(J.copy(mine));
        return new ArrayList<>();
    }

    /**
     * The rank is estimated from how far the score falls short of a target: 40 for takedown
     * challenges and 6000 otherwise, raised to 1.15 times the season best. Example: a distance run
     * with seasonBest 0 and score 3000 gives top 6000 and share 0.5. 0.5^1.6 ≈ 0.33, times 249 is
     * about 82, so the rank is 83. A score at or above top gives rank 1. A score of zero or less
     * gives 250.
     */
    long rankFor(String challengeId, long score, long seasonBest) {
        if (score <= 0) return 250;
        double top = Math.max(challengeId.contains("Takedown") ? 40 : 6000, seasonBest * 1.15);
        double share = Math.max(0, 1.0 - score / top);
        return Math.max(1, Math.min(250, Math.round(Math.pow(share, 1.6) * 249) + 1));
    }

    // ---------------------------------------------------------------
    // challenges
    // ---------------------------------------------------------------

    String metaKey(String challengeId) {
        // Returns null both when the row lacks metaDataKey and when it is empty, so callers need
        // to test only for null.
        Map<String, Object> c = game.sheets.row("Gameplay", "Challenges", challengeId);
        String mk = J.str(c, "metaDataKey", null);
        return (mk == null || mk.isEmpty()) ? null : mk;
    }

    Map<String, Object> chState(String challengeId) {
        return J.m(J.m(state(), "challenges"), challengeId);
    }

    String tierFor(String challengeId) {
        // The player's c_Level, clamped to 1..20, indexes the tier list, and the index is capped
        // at the last tier. Example: with 3 tiers and level 12, index min(11, 2) = 2 picks the
        // third tier. With no tiers the result is null.
        List<Object> tiers = J.asList(game.sheets.row("Gameplay", "Challenges", challengeId).get("tiers"));
        if (tiers.isEmpty()) return null;
        long lvl = Math.max(1, Math.min(20, pl.qty("c_Level")));
        return Sheets.ref(tiers.get((int) Math.min(lvl - 1, tiers.size() - 1)));
    }

    /**
     * Round times are absolute: day d runs from EPOCH + d*DAY for one DAY, and eventRoundID is
     * d+1, so day 0 is round 1. tierID falls back to the player's current tier when the round has
     * none stored. prizeID is reported only for past rounds.
     */
    Map<String, Object> roundDict(String challengeId, long day, Map<String, Object> r, boolean pastRound) {
        long dayStart = DAY * day;
        Map<String, Object> def = game.sheets.row("Gameplay", "Challenges", challengeId);
        long best = J.lng(r, "best", 0);
        long rank = J.lng(r, "rank", 0);
        Map<String, Object> out = J.map(
            "eventRoundID", day + 1,
            "eventStart", EPOCH + dayStart,
            "eventEnd", EPOCH + dayStart + DAY,
            "nextRound", EPOCH + dayStart + DAY,
            "seed", hash(challengeId, day),
            "tierID", J.str(r, "tierID", tierFor(challengeId)),
            "cashCap", J.map("max", J.lng(def, "cashCap", 6000), "earned", J.lng(r, "earned", 0)),
            "leaders", new ArrayList<>(),
            "prizeID", pastRound ? J.lng(r, "prizeID", 0) : 0);
        // A scored round replaces the empty leader list with the player's own entry, which is also
        // shown as myBest.
        if (best > 0) {
            Map<String, Object> mine = myEntry(rank, best, metaKey(challengeId), J.lng(r, "bestMeta", 0));
            out.put("myBest", mine);
            out.put("leaders", topFour(mine));
        }
        return out;
    }

    /** challengeID -> {currentRound} | {pastRoundWithPrize}. */
    public Map<String, Object> challenges() {
        Map<String, Object> out = new LinkedHashMap<>();
        long d = day();
        // The latest ranked, unclaimed past round is shown as a pending prize;
        // otherwise today's round is shown.
        for (String id : liveChallenges()) {
            Map<String, Object> st = chState(id);
            Map<String, Object> rounds = J.m(st, "rounds");
            Map<String, Object> pending = null;
            long pendingDay = -1;
            // A past round qualifies for a prize only if it is before today, has a positive best,
            // has a rank of 1..250 and is not claimed. Today's round never qualifies, because it
            // is still open.
            for (Map.Entry<String, Object> e : rounds.entrySet()) {
                long day = J.lng(e.getKey(), -1);
                Map<String, Object> r = J.asMap(e.getValue());
                if (day >= d || J.lng(r, "best", 0) <= 0 || J.lng(r, "rank", 0) < 1 || J.lng(r, "rank", 0) > 250 || J.bool(r, "claimed", false))
                    continue;
                // The prize ID is assigned once and stored on the round, so repeated calls report
                // the same ID. nextPrizeId also records the ID so prizeClaimed can find the round.
                if (J.lng(r, "prizeID", 0) <= 0)
                    r.put("prizeID", nextPrizeId(id, day));
                pending = r;
                pendingDay = day;
            }
            Map<String, Object> c = new LinkedHashMap<>();
            if (pending != null) c.put("pastRoundWithPrize", roundDict(id, pendingDay, pending, true));
            else c.put("currentRound", roundDict(id, d, J.m(rounds, String.valueOf(d)), false));
            out.put(id, c);
        }
        // GC past rounds for live challenges only (unclaimed ladder slots must survive)
        for (String id : liveChallenges()) {
            Map<String, Object> rounds = J.m(chState(id), "rounds");
            // Keys are collected first and removed afterwards, because removing entries from a
            // HashMap or LinkedHashMap while iterating over its entrySet throws
            // ConcurrentModificationException.
            List<String> stale = new ArrayList<>();
            for (Map.Entry<String, Object> e : rounds.entrySet()) {
                Map<String, Object> r = J.asMap(e.getValue());
                if (J.lng(e.getKey(), d) < d && (J.bool(r, "claimed", false) || J.lng(r, "best", 0) <= 0))
                    stale.add(e.getKey());
            }
            for (String k : stale) rounds.remove(k);
        }
        return out;
    }

    /**
     * A per-player counter that starts at 1. When nextPrize is absent, this returns 1 and stores
     * 2. Each ID maps to its challenge and day in the "prizes" map.
     */
    long nextPrizeId(String challengeId, long day) {
        long id = J.lng(state(), "nextPrize", 1);
        state().put("nextPrize", id + 1);
        J.m(state(), "prizes").put(String.valueOf(id), J.map("challenge", challengeId, "day", day));
        return id;
    }

    /**
     * The prize record is removed before the round is marked, so claiming the same ID twice does
     * nothing the second time. Once marked claimed, the round is no longer offered and is pruned
     * on the next challenges() call.
     */
    public void prizeClaimed(long prizeId) {
        Map<String, Object> p = J.asMap(J.m(state(), "prizes").remove(String.valueOf(prizeId)));
        if (p == null) return;
        Map<String, Object> st = chState(J.str(p, "challenge", ""));
        Map<String, Object> r = J.asMap(J.m(st, "rounds").get(String.valueOf(J.lng(p, "day", -1))));
        if (r != null) r.put("claimed", true);
    }

    /**
     * A race type not linked to any challenge is credited to Daily_Distance. Results always land
     * in today's round.
     */
    public Map<String, Object> challengeRaceEnd(Map<String, Object> r, Game.Req q) {
        String challengeId = raceToChallenge.get(J.str(r, "raceType", ""));
        if (challengeId == null) challengeId = "Daily_Distance";
        long d = day();
        Map<String, Object> st = chState(challengeId);
        Map<String, Object> rd = J.m(J.m(st, "rounds"), String.valueOf(d));

        // best only rises. The meta value, rank and tier are captured at the moment a new best is
        // set and are not recomputed later.
        long score = q.n("score", 0);
        // The season best is read before it is updated below, so a new season best is ranked
        // against the previous one.
        long seasonBest = J.lng(st, "allTimeBest", 0);
        if (score > J.lng(rd, "best", 0)) {
            rd.put("best", score);
            String mk = metaKey(challengeId);
            rd.put("bestMeta", mk == null ? 0L : J.lng(J.asMap(q.p.get("raceMeta")), mk, 0L));
            rd.put("rank", rankFor(challengeId, score, seasonBest));
            rd.put("tierID", tierFor(challengeId));
        }
        if (score > seasonBest) st.put("allTimeBest", score);

        // daily cash ramp: full reward up to the cap
        Map<String, Object> def = game.sheets.row("Gameplay", "Challenges", challengeId);
        // Race cash is credited only up to the daily cap. Example: cap 6000, earned 5500, raceCash
        // 800 gives add 500 and earned 6000; later races that day add 0. A negative raceCash is
        // clamped to 0.
        long cap = J.lng(def, "cashCap", 6000);
        long earned = J.lng(rd, "earned", 0);
        long add = Math.max(0, Math.min(q.n("raceCash", 0), cap - earned));
        rd.put("earned", earned + add);

        Map<String, Object> out = new LinkedHashMap<>();
        if (add > 0) {
            // A failed credit is only logged, and the response then has no "items" entry.
            try { out.put("items", pl.apply(J.map("c_Cash", add))); }
            catch (Game.Fail f) { Log.e("challenge cash credit failed: " + f.getMessage()); }
        }
        // A round without a stored rank is shown at 250, the worst rank rankFor produces.
        Map<String, Object> mine = myEntry(J.lng(rd, "rank", 250), J.lng(rd, "best", 0), metaKey(challengeId), J.lng(rd, "bestMeta", 0));
        out.put("challenge", J.map("myBest", mine, "cashCap", J.map("max", cap, "earned", J.lng(rd, "earned", 0))));
        out.put("leaderboard", topFour(mine));
        return out;
    }

    /**
     * Only today's round is shown. A missing challengeID, or a round with no positive best, gives
     * an empty item list.
     */
    public Map<String, Object> challengeBoard(Game.Req q) {
        String id = q.s("challengeID");
        Map<String, Object> rd = id == null ? null : J.asMap(J.m(chState(id), "rounds").get(String.valueOf(day())));
        if (rd == null || J.lng(rd, "best", 0) <= 0)
            return J.map("items", new ArrayList<>(), "ok", 1L);
        Map<String, Object> mine = myEntry(J.lng(rd, "rank", 250), J.lng(rd, "best", 0), metaKey(id), J.lng(rd, "bestMeta", 0));
        return J.map("items", J.list(mine), "userStats", J.copy(mine), "ok", 1L);
    }

    // ---------------------------------------------------------------
    // chains
    // ---------------------------------------------------------------

    Map<String, Object> chainState(String chainId) {
        // Chain state is tied to one week. When the stored week differs and the chain was entered,
        // the state is kept as it was and, unless completed, marked expired, so a late claim still
        // works. Example: entered in week 10 and read in week 11 becomes expired and still reports
        // week 10. Any other stale or new state is reset to empty counters for this week.
        Map<String, Object> st = J.m(J.m(state(), "chains"), chainId);
        long w = week();
        if (J.lng(st, "week", -1) != w) {
            // A chain you played but never claimed stays lapsed until you come
            // back for it.
            if (J.lng(st, "entered", 0) == 1 && J.lng(st, "week", -1) >= 0) {
                if (!"completed".equals(st.get("state"))) st.put("state", "expired");
                return st;
            }
            st.clear();
            st.put("week", w);
            st.put("entered", 0L);
            st.put("scoreBest", 0L);
            st.put("scoreCurrent", 0L);
            st.put("paidEntries", 0L);
            st.put("freeUsed", 0L);
            st.put("progress", new LinkedHashMap<String, Object>());
            st.put("mastered", false);
        }
        return st;
    }

    /**
     * This reads the stored map directly rather than through chainState, so checking visibility
     * never resets a lapsed chain.
     */
    boolean chainActive(String chainId) {
        for (String c : CHAIN_WEEKS[(int) (week() % CHAIN_WEEKS.length)])
            if (c.equals(chainId)) return true;
        Map<String, Object> st = J.asMap(J.m(state(), "chains").get(chainId));
        return st != null && J.lng(st, "entered", 0) == 1;   // an entered chain stays visible after its week
    }

    /**
     * Score thresholds by family: Hobbs 5000/10000/16000, Blondie 3000/6000/9600, Shaw 15/35/60,
     * Trueno 10/20/35. The tiers pay 5, 10 and 25 epic cards.
     */
    List<Object> chainPrizes(String chainId) {
        // Score thresholds depend on the chain family; epic card counts per tier are fixed.
        boolean pro = chainId.startsWith("Trueno") || chainId.startsWith("Blondie");
        boolean gated = chainId.startsWith("Shaw") || chainId.startsWith("Trueno");
        long[] req = gated
            ? (pro ? new long[]{ 10, 20, 35 } : new long[]{ 15, 35, 60 })
            : (pro ? new long[]{ 3000, 6000, 9600 } : new long[]{ 5000, 10000, 16000 });
        long[] epics = { 5, 10, 25 };
        List<Object> out = new ArrayList<>();
        for (int t = 0; t < 3; t++)
            out.add(J.map("scoreRequired", req[t], "total", epics[t], "cards", J.map("epic", J.map("max", epics[t], "unique", 1L))));
        return out;
    }

    /**
     * A stored state (completed or expired) takes precedence. Otherwise a chain whose
     * masteredChainEvent has not been mastered is locked, and an unlocked chain shows mastered or
     * open.
     */
    String chainStateName(String chainId, Map<String, Object> cst) {
        String explicit = J.str(cst, "state", null);
        if (explicit != null) return explicit;
        String gate = J.str(game.sheets.row("Events", "ChainEvents", chainId), "masteredChainEvent", "");
        if (!gate.isEmpty()) {
            Map<String, Object> gateState = J.asMap(J.m(state(), "chains").get(gate));
            if (gateState == null || !J.bool(gateState, "mastered", false))
                return "locked";
        }
        return J.bool(cst, "mastered", false) ? "mastered" : "open";
    }

    /**
     * Dates come from the stored week, so a lapsed chain keeps its original window, and instanceID
     * changes each week.
     */
    Map<String, Object> chainDict(String chainId) {
        Map<String, Object> st = chainState(chainId);
        Map<String, Object> def = game.sheets.row("Events", "ChainEvents", chainId);
        long w = J.lng(st, "week", week());
        long start = EPOCH + w * WEEK;

        // chapter # from the rotation slot
        String[] slot = null;
        // The chapter is the chain's 1-based position in its rotation slot. A chain in no slot
        // reports chapter 1 of 1.
        for (String[] slotChains : CHAIN_WEEKS)
            for (String c : slotChains)
                if (c.equals(chainId)) slot = slotChains;
        int chapter = 1;
        if (slot != null) for (int i = 0; i < slot.length; i++) if (slot[i].equals(chainId)) chapter = i + 1;

        Map<String, Object> progress = new LinkedHashMap<>();
        Map<String, Object> cp = J.m(st, "progress");
        for (Object r : J.asList(def.get("races"))) {
            String race = Sheets.ref(r);
            Map<String, Object> stage = J.asMap(cp.get(race));
            // A race not yet run reports -1 for previous, current and best.
            progress.put(race, J.map("previous", J.lng(stage, "previous", -1), "current", J.lng(stage, "current", -1), "best", J.lng(stage, "best", -1)));
        }
        List<Object> costs = J.asList(def.get("entryCost"));
        // Free entries are used up first. After that, the price is entryCost[paidEntries], capped
        // at the last entry. Example: freeEntries 1, freeUsed 1, costs [10, 20], paidEntries 3
        // gives index min(3, 1) = 1, so 20.
        long freeLeft = J.lng(def, "freeEntries", 0) - J.lng(st, "freeUsed", 0);
        long cost = freeLeft > 0 || costs.isEmpty() ? 0 : J.lng(costs.get((int) Math.min(J.lng(st, "paidEntries", 0), costs.size() - 1)), 0);

        Map<String, Object> out = J.map(
            "stringID", chainId,
            "instanceID", chainId + "#" + w,
            "dateStart", start,
            "dateEnd", start + WEEK,
            "state", chainStateName(chainId, st),
            "entered", J.lng(st, "entered", 0),
            "entryCost", cost,
            "overallScoreCurrent", J.lng(st, "scoreCurrent", 0),
            "overallScoreBest", J.lng(st, "scoreBest", 0),
            "chapterNumber", (long) chapter,
            "chapters", (long) (slot == null ? 1 : slot.length),
            "progress", progress,
            "prizes", chainPrizes(chainId));
        String gate = J.str(def, "masteredChainEvent", "");
        if (!gate.isEmpty()) out.put("requirements", J.map("masteredChainEvent", gate));
        return out;
    }

    /** Chains of the current weekly rotation, plus any chain still entered. */
    public Map<String, Object> chainEvents() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> c : game.sheets.rows("Events", "ChainEvents")) {
            String id = J.str(c, "id", "");
            if (chainActive(id)) out.put(id, chainDict(id));
        }
        return out;
    }

    /**
     * An unknown or missing chain ID changes nothing and just returns the listing.
     */
    Map<String, Object> chainJoin(Game.Req q) throws Game.Fail {
        String chainId = q.s("chainEventID");
        if (chainId == null || game.sheets.row("Events", "ChainEvents", chainId) == null)
            return J.map("chainEvents", chainEvents(), "ok", 1L);
        Map<String, Object> st = chainState(chainId);
        // The cost is taken from chainDict, so the player pays exactly the entry cost last
        // displayed.
        long cost = J.lng(chainDict(chainId), "entryCost", 0);
        // Gold is charged before any counter changes, so a Fail thrown here leaves the chain state
        // untouched.
        Map<String, Object> items = pl.apply(cost > 0 ? J.map("c_Gold", -cost) : null);
        if (cost > 0) st.put("paidEntries", J.lng(st, "paidEntries", 0) + 1);
        else st.put("freeUsed", J.lng(st, "freeUsed", 0) + 1);
        st.put("entered", 1L);
        // Joining clears completed or expired and starts a fresh run: the total resets to 0, and
        // each stage's current score moves to previous.
        st.remove("state");
        st.put("scoreCurrent", 0L);
        for (Object v : J.m(st, "progress").values()) {
            Map<String, Object> stage = J.asMap(v);
            stage.put("previous", J.lng(stage, "current", -1));
            stage.put("current", -1L);
        }
        Map<String, Object> out = J.map("chainEvents", chainEvents(), "ok", 1L);
        // When apply returned no items, as on a free entry, the current gold total is sent
        // instead.
        out.put("items", items.isEmpty() ? pl.totals(Collections.singletonList("c_Gold")) : items);
        return out;
    }

    /**
     * Race types not tied to a chain change nothing, but the chain listing is still returned.
     */
    public Map<String, Object> chainRaceEnd(Map<String, Object> r, Game.Req q) {
        String race = J.str(r, "raceType", "");
        String chainId = raceToChain.get(race);
        if (chainId != null) {
            Map<String, Object> st = chainState(chainId);
            // The stage score is whichever of takedowns and distance is larger, and it adds to the
            // run total.
            long score = Math.max(q.n("takedowns", 0), q.n("distance", 0));
            Map<String, Object> stage = J.m(J.m(st, "progress"), race);
            stage.put("current", score);
            stage.put("best", Math.max(J.lng(stage, "best", -1), score));
            if (!stage.containsKey("previous")) stage.put("previous", -1L);
            st.put("scoreCurrent", J.lng(st, "scoreCurrent", 0) + score);

            List<Object> raceList = J.asList(game.sheets.row("Events", "ChainEvents", chainId).get("races"));
            // Finishing the chain's last listed race ends the run: the total becomes the best if
            // it is higher, and the state is set to completed.
            if (!raceList.isEmpty() && race.equals(Sheets.ref(raceList.get(raceList.size() - 1)))) {
                st.put("scoreBest", Math.max(J.lng(st, "scoreBest", 0), J.lng(st, "scoreCurrent", 0)));
                st.put("state", "completed");
            }
        }
        return J.map("chainEvents", chainEvents());
    }

    /**
     * The claimed tier is the highest whose threshold the best score meets; thresholds rise, so
     * the last match wins. Example: a Hobbs best of 12000 meets 5000 and 10000, so tier 1 pays 10
     * epics.
     */
    Map<String, Object> chainClaim(Game.Req q) {
        String chainId = q.s("chainEventID");
        Map<String, Object> def = chainId == null ? null : game.sheets.row("Events", "ChainEvents", chainId);
        if (def != null) {
            Map<String, Object> st = chainState(chainId);
            long best = Math.max(J.lng(st, "scoreBest", 0), J.lng(st, "scoreCurrent", 0));
            st.put("scoreBest", best);
            List<Object> tiers = chainPrizes(chainId);
            int claimed = -1;
            for (int t = 0; t < tiers.size(); t++)
                if (best >= J.lng(J.asMap(tiers.get(t)), "scoreRequired", 0)) claimed = t;
            // only an entered chain pays; the claim below ends the entry
            if (claimed >= 0 && J.lng(st, "entered", 0) == 1) {
                String prizeCase = J.str(def, "prizeCaseType", "");
                long n = J.lng(J.asMap(tiers.get(claimed)), "total", 5);
                // The pending case created for the prize gets its contents replaced with n rolled
                // epic cards before all pending cases are rolled below.
                String id = game.cases.addPending(prizeCase, "ChainEvent", null, "instant");
                // the pending case is filled with rolled epic cards
                J.asMap(game.cases.pending().get(id)).put("contents", J.map(
                    "items", game.cases.rollEpic(n)));
            }
            // Reaching the top tier marks the chain mastered, which unlocks any chain that names
            // it as masteredChainEvent.
            if (claimed == tiers.size() - 1) st.put("mastered", true);

            // Every claim ends the entry and shifts current scores to previous, whether or not a
            // tier was reached.
            st.put("entered", 0L);
            st.remove("state");
            for (Object v : J.m(st, "progress").values()) {
                Map<String, Object> stage = J.asMap(v);
                stage.put("previous", J.lng(stage, "current", -1));
                stage.put("current", -1L);
            }
            // a chain claimed after its week is dropped so the next entry starts clean
            if (J.lng(st, "week", week()) != week())
                J.m(state(), "chains").remove(chainId);
        }
        // Pending cases are rolled and the case blocks returned even when the chain ID was
        // unknown.
        game.cases.rollAllPending();
        Map<String, Object> out = game.cases.blocks();
        out.put("chainEvents", chainEvents());
        return out;
    }

    // ---------------------------------------------------------------
    // Hero event: reaching the community takedown target unlocks the
    // HeroEscort series, with instance IDs that advance every run.
    // ---------------------------------------------------------------

    static final String COMMUNITY = "TakedownIntro";

    Map<String, Object> hero() { return J.m(state(), "hero"); }

    /**
     * Phases move forward in one pass. A cooldown that has ended returns to community. A community
     * window that is absent or over opens a new one-week window with a higher communityID and zero
     * takedowns. Meeting the target (default 25) starts a series with a new instanceID, a one-week
     * window and cleared per-run flags. A series past its end that is not complete is marked
     * expired but stays in the series phase until acknowledged.
     */
    void advance() {
        Map<String, Object> h = hero();
        long now = Game.now();
        String phase = J.str(h, "phase", "community");
        if ("cooldown".equals(phase) && now >= J.lng(h, "until", 0)) phase = "community";
        if ("community".equals(phase)) {
            if (!h.containsKey("communityStart") || now >= J.lng(h, "communityEnd", 0)) {
                h.put("communityID", J.lng(h, "communityID", 0) + 1);
                h.put("communityStart", now);
                h.put("communityEnd", now + WEEK);
                h.put("takedowns", 0L);
            }
            Map<String, Object> c = game.sheets.row("Events", "Community", COMMUNITY);
            if (J.lng(h, "takedowns", 0) >= J.lng(c, "targetCount", 25)) {
                h.put("instanceID", J.lng(h, "instanceID", 0) + 1);
                h.put("startDate", now);
                h.put("endDate", now + WEEK);
                h.put("progress", new LinkedHashMap<String, Object>());
                h.remove("carID");
                h.remove("pendingPrize");
                h.remove("complete");
                h.remove("expired");
                h.remove("acknowledged");
                // Removing communityStart makes the next community phase open a fresh window
                // instead of reusing the old one.
                h.remove("communityStart");
                phase = "series";
            }
        }
        if ("series".equals(phase) && now >= J.lng(h, "endDate", 0) && !h.containsKey("complete"))
            h.put("expired", true);
        h.put("phase", phase);
    }

    /** Credit community takedowns. */
    public void communityTakedowns(long n) {
        // advance() runs before crediting so takedowns never count toward an ended window, and
        // again after so reaching the target starts the series at once. Takedowns arriving in
        // other phases are dropped.
        advance();
        Map<String, Object> h = hero();
        if ("community".equals(h.get("phase")))
            h.put("takedowns", J.lng(h, "takedowns", 0) + n);
        advance();
    }

    /**
     * The map is empty outside the community phase; inside it, the single goal sits under key "1".
     */
    public Map<String, Object> community() {
        advance();
        Map<String, Object> h = hero();
        Map<String, Object> out = new LinkedHashMap<>();
        if (!"community".equals(h.get("phase"))) return out;
        Map<String, Object> c = game.sheets.row("Events", "Community", COMMUNITY);
        out.put("1", J.map(
            "stringID", COMMUNITY,
            "communityInstanceID", J.lng(h, "communityID", 1L),
            "startDate", J.lng(h, "communityStart", Game.now()),
            "endDate", J.lng(h, "communityEnd", Game.now() + WEEK),
            "seriesStringId", HERO,
            "currentTotal", J.lng(h, "takedowns", 0),
            "startTotal", 0L,
            "target", J.lng(c, "targetCount", 25),
            "results", new ArrayList<>()));
        return out;
    }

    // ---------------------------------------------------------------
    // The HeroEscort series itself, with per-round progress.
    // ---------------------------------------------------------------

    static final String HERO = "HeroEscort";

    /**
     * Round IDs keep the Series sheet order, which fixes the order of the progress payloads.
     */
    List<String> heroRounds() {
        List<String> r = new ArrayList<>();
        for (Object o : J.asList(game.sheets.row("Series", "Series", HERO).get("rounds")))
            r.add(Sheets.ref(o));
        return r;
    }

    int roundSize(String roundId) {
        return J.asList(game.sheets.row("Series", "SeriesRounds", roundId).get("races")).size();
    }

    /**
     * Nothing is shown outside the series phase or after acknowledgement. Progress is the number
     * of races won per round.
     */
    public Map<String, Object> specialEvents() {
        advance();
        Map<String, Object> h = hero();
        Map<String, Object> out = new LinkedHashMap<>();
        if (!"series".equals(h.get("phase"))) return out;
        if (J.bool(h, "acknowledged", false)) return out;   // acknowledged: the slot empties
        Map<String, Object> prog = new LinkedHashMap<>();
        Map<String, Object> p = J.m(h, "progress");
        for (String round : heroRounds())
            prog.put(round, J.map("userProgress", J.lng(p, round, 0)));

        Map<String, Object> ev = J.map(
            "stringID", HERO,
            "instanceID", J.lng(h, "instanceID", 1),
            "startDate", J.lng(h, "startDate", 0),
            "endDate", J.lng(h, "endDate", 0),
            "roundLength", J.lng(game.sheets.row("Series", "Series", HERO), "roundLength", DAY),
            "progress", prog,
            "carousel", 1L);
        String escort = J.str(h, "carID", null);
        // The escort car is reported only while the garage still holds it.
        if (escort != null && game.garage.carByGuid(escort) != null) ev.put("carID", escort);
        String pending = J.str(h, "pendingPrize", null);
        if (pending != null) {
            // The stored prize is re-resolved through chapterCase on every read, so a case row
            // added later is picked up.
            String swapped = chapterCase(pending);
            h.put("pendingPrize", swapped);   // specialPrizeClaimed clears it once claimed
            ev.put("pendingPrize", swapped);
        }
        if (J.bool(h, "complete", false)) ev.put("complete", 1L);
        if (J.bool(h, "expired", false)) ev.put("expired", 1L);
        out.put("1", ev);
        return out;
    }

    /**
     * Returns null until a series has created its progress map. The map is read directly, so this
     * never creates it, and the ladder stays visible through cooldown.
     */
    Map<String, Object> ladders() {
        Map<String, Object> h = hero();
        Map<String, Object> p = J.asMap(h.get("progress"));
        if (p == null) return null;
        Map<String, Object> prog = new LinkedHashMap<>();
        for (String round : heroRounds())
            prog.put(round, J.map("userProgress", J.lng(p, round, 0)));
        return J.map(HERO, J.map("progress", prog));
    }

    /**
     * Only a win in a series round during the series phase counts, and the count is capped at the
     * round size. Example: size 3 and before 2 give 3, which completes the round. When before is
     * already 3, it stays 3 and no second prize is set.
     */
    public Map<String, Object> seriesRaceEnd(Map<String, Object> race, boolean win) {
        String round = raceToRound.get(J.str(race, "raceType", ""));
        Map<String, Object> h = hero();
        if (win && round != null && "series".equals(h.get("phase"))) {
            Map<String, Object> p = J.m(h, "progress");
            long size = roundSize(round);
            long before = J.lng(p, round, 0);
            long current = Math.min(size, before + 1);
            p.put(round, current);

            // the race that completes the round names the chapter prize
            if (current >= size && before < size) {
                List<Object> races = J.asList(game.sheets.row("Series", "SeriesRounds", round).get("races"));
                Object last = races.isEmpty() ? null : races.get(races.size() - 1);
                // The chapter prize is the rewardCaseID of the round's last race; an empty or
                // missing value sets no prize.
                String prizeCase = last == null ? null : J.str(game.sheets.row("Series", "SeriesRaces", Sheets.ref(last)), "rewardCaseID", "");
                if (prizeCase != null && !prizeCase.isEmpty()) h.put("pendingPrize", chapterCase(prizeCase));
            }

            // The series is complete once every round has reached its race count; an expired flag
            // set earlier stays.
            boolean allDone = true;
            for (String roundId : heroRounds())
                if (J.lng(p, roundId, 0) < roundSize(roundId)) allDone = false;
            if (allDone) h.put("complete", true);
        }
        Map<String, Object> out = J.map("specialEvents", specialEvents());
        Map<String, Object> ladders = ladders();
        if (ladders != null) out.put("citiesLadders", ladders);
        return out;
    }

    /**
     * When the prize case has no row, falls back to the nearest existing case
     * with the same prefix and a lower trailing number (same digit width).
     */
    String chapterCase(String prizeCase) {
        // Example: if "Case07" has no row, Case06 down to Case00 are tried with the width kept at
        // two digits. A name without trailing digits, or with no lower match, is returned
        // unchanged.
        if (prizeCase == null || game.cases.caseRow(prizeCase) != null) return prizeCase;
        int i = prizeCase.length();
        while (i > 0 && Character.isDigit(prizeCase.charAt(i - 1))) i--;
        if (i == prizeCase.length()) return prizeCase;
        String base = prizeCase.substring(0, i), num = prizeCase.substring(i);
        for (int k = Integer.parseInt(num) - 1; k >= 0; k--) {
            String cand = base + String.format("%0" + num.length() + "d", k);
            if (game.cases.caseRow(cand) != null) return cand;
        }
        return prizeCase;
    }

    /**
     * The pending prize is cleared only when the claimed case is the one currently pending.
     */
    public void specialPrizeClaimed(String caseId) {
        if (caseId != null && caseId.equals(hero().get("pendingPrize")))
            hero().remove("pendingPrize");
    }

    /** Merges any sent car parts and lends the event car until the event ends. */
    Map<String, Object> addSpecialCar(Game.Req q) {
        // Reuses the player's existing car of the event type. Otherwise it creates one, passing
        // the series endDate (or one week from now if none is stored) as the last argument. The
        // GUID is stored so specialEvents can report it.
        advance();
        Map<String, Object> h = hero();
        String carType = J.str(game.sheets.row("Series", "Series", HERO), "eventCar", "escort");
        game.garage.mergeParts(J.asMap(q.p.get("carParts")));

        String guid = game.garage.guidOf(carType);
        if (guid == null)
            guid = game.garage.createCar(carType, null, 1, 0, J.lng(h, "endDate", Game.now() + WEEK));
        h.put("carID", guid);

        Map<String, Object> ev = J.asMap(specialEvents().get("1"));
        Map<String, Object> out = J.map(
            "carID", guid,
            "carDetails", game.garage.wire(game.garage.carByGuid(guid)),
            "specialEvents", specialEvents());
        if (ev != null) out.put("event", ev);
        // Part data is echoed back only when the request sent a carParts map.
        if (q.p.get("carParts") instanceof Map) out.put("carParts", game.garage.partsWire());
        return out;
    }

    /**
     * Outside the series phase, nothing changes and the case blocks are returned with won 0.
     */
    Map<String, Object> acknowledgeSpecial() {
        Map<String, Object> h = hero();
        boolean complete = J.bool(h, "complete", false);
        // only a running series is acknowledged; acknowledging moves it to cooldown
        if (!"series".equals(h.get("phase"))) {
            Map<String, Object> out = game.cases.blocks();
            out.put("won", 0L);
            out.put("offersAvailable", game.iap.offersAvailable());
            return out;
        }

        // A loaned event car becomes the player's on completion; otherwise
        // it is taken back.
        String carID = J.str(h, "carID", null);
        Map<String, Object> car = game.garage.carByGuid(carID);
        // Only a car that is still on loan is affected: completion keeps it by dropping
        // loanExpires, and failure removes it. A car without loanExpires is left alone.
        if (car != null && car.get("loanExpires") != null) {
            if (complete) car.remove("loanExpires");
            else game.garage.cars().remove(carID);
        }

        if (!complete) {
            Map<String, Object> p = J.m(h, "progress");
            int done = 0, total = 0;
            for (String round : heroRounds()) { done += J.lng(p, round, 0); total += roundSize(round); }
            // Progress is rounded down to a multiple of 20 and capped at 80. Example: 7 of 12
            // races is 58%, which becomes 40, giving "<consolation>_Percent40". That name is used
            // only if its case row exists.
            long percent = total == 0 ? 0 : Math.min(80, (done * 100L / total) / 20 * 20);
            String consolation = J.str(game.sheets.row("Series", "Series", HERO), "consolationCase", "Fail_HeroEscort");
            String percentCase = String.format("%s_Percent%02d", consolation, percent);
            if (game.cases.caseRow(percentCase) != null) consolation = percentCase;
            game.cases.addPending(consolation, "SeriesChapterFail", null, "instant");
        }

        // acknowledged hides the event until the next series start clears it. The cooldown lasts
        // repeatableAfter days (default 90) after a completed series, or until the start of next
        // week after a failed one.
        h.put("acknowledged", true);
        h.put("phase", "cooldown");
        double days = J.dbl(game.sheets.row("Series", "Series", HERO), "repeatableAfter", 90.0);
        h.put("until", complete ? Game.now() + Math.round(days * DAY) : (week() + 1) * WEEK + EPOCH);

        Map<String, Object> out = game.cases.blocks();
        out.put("won", complete ? 1L : 0L);
        out.put("offersAvailable", game.iap.offersAvailable());
        return out;
    }
}
