/*
 * Keeps one player's missions in the player's data under "missions": five slots, claim and skip
 * totals, a skip timer, a boss counter and per-arc progress. The constructor indexes the mission
 * sheets, mapping each mission id to the sheet it came from and each story mission to its arc
 * through the arc chapters. It then reads the refresh and skip settings and registers the five
 * mission request handlers. Every handler changes slot or counter state first and then replies
 * with missionsMeta, which metaBody builds from that same state.
 */
package fft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Missions: 5 slots with seeds, attempts/points, arc progression, skips and refresh timers. */
public final class Missions {
    final Game game;

    static final int SLOTS = 5;
    /**
     * Source of the random seed given to each mission when store() puts it in a slot.
     */
    final Random rnd = new Random();

    /** mission id -> origin sheet name (Story/Filler/Random/Boss/Tutorial) */
    final Map<String, String> kind = new HashMap<>();
    /** missionID -> arcID */
    final Map<String, String> storyArc = new HashMap<>();

    /**
     * Error code thrown when a claim targets an empty, out-of-range or no-longer-active slot.
     */
    static final long MISSION_ALREADY_CLAIMED = 65;
    /**
     * One day in seconds; the free-skip timer is set to this long after now.
     */
    static final long SKIP_PERIOD = 24 * 3600;

    final Player player;
    final long refreshHours;
    final long maxFreeSkips;

    Missions(Game g,Player pl) {
        game = g;
        player = pl;
        String[] sheets = {"StoryMissions", "FillerMissions", "RandomMissions", "BossMissions", "TutorialMissions"};
        // The loop runs SLOTS times over the five sheet names, so both counts must stay equal; an
        // id listed in two sheets keeps the later sheet's name.
        for (int k = 0; k < SLOTS; k++)
            for (Map<String, Object> r : g.sheets.rows("Missions", sheets[k])) kind.put(J.str(r,"id",""), sheets[k]);
        // Chapter id to arc id first, then each story mission in a chapter to that arc; a chapter
        // listed in no arc maps its missions to a null arc.
        Map<String, String> chapterArc = new HashMap<>();
        for (Map<String, Object> a : g.sheets.rows("Missions", "MissionArcs"))
            for (Object c : J.asList(a.get("chapters"))) chapterArc.put(Sheets.ref(c), J.str(a,"id",""));
        for (Map<String, Object> c : g.sheets.rows("Missions", "MissionArcChapters")) {
            String arc = chapterArc.get(J.str(c,"id",""));
            for (Object s : J.asList(c.get("storyMissions"))) storyArc.put(Sheets.ref(s), arc);
        }
        Map<String, Object> settings = g.sheets.settings("Missions");
        refreshHours = J.lng(settings, "hoursBetweenMissionsRefresh", 12L);
        maxFreeSkips = J.lng(settings, "maxFreeMissionSkips", 1L);

        g.on("missionsGet", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) {
                return meta();
            }
        });

        g.on("missionsAdd", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) {
                return add(q);
            }
        });

        g.on("missionsClaim", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) throws Game.Fail {
                return claim(q);
            }
        });

        g.on("missionsSkip", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) throws Game.Fail {
                return skip(q);
            }
        });

        g.on("missionsClear", new Game.Handler() {
            public Map<String, Object> handle(Game.Req q) {
                // Empties all five slots and zeroes refreshNext, so the reply built next reports a
                // refresh as available now.
                List<Object> sl=slots();
				for (int i=0;i<SLOTS;i++) sl.set(i,null);
				state().put("refreshNext",0L);
				return meta();
			}
		});
    }

    /**
     * Arcs are seeded only when the "arcs" key is absent, each arc from the MissionArcs sheet
     * starting at chapter 1, progress 1 and fillers 0.
     */
    Map<String,Object> state() {
        Map<String, Object> m=J.m(player.root(),"missions");
        if (!m.containsKey("arcs")) {
            Map<String, Object> a = J.m(m, "arcs");
            for (Map<String, Object> ar : game.sheets.rows("Missions", "MissionArcs"))
                a.put(J.str(ar, "id", ""), J.map("chapter", 1L, "progress", 1L, "fillers", 0L));
        }
        return m;
    }
    /**
     * Pads the stored list with nulls up to five entries, so get and set on indexes 0 to 4 never
     * go past its end.
     */
    List<Object> slots() { var sl=J.l(state(),"slots"); while (sl.size()<SLOTS) sl.add(null); return sl; }
    void refreshSkip() {
        // "next" is set by the skip that spends the last free one.
        Races.refillSkips(J.m(state(),"skip"),maxFreeSkips);
    }

    public Map<String, Object> meta() {
        return J.map("missionsMeta", metaBody(), "ok", 1L);
    }

    /** Body of missionsMeta: totals, timers, slots, global difficulty, boss counter and arcs. */
    public Map<String, Object> metaBody() {
        // refreshSkip runs before the skip counters are read, so the reply shows them after any
        // refill.
        Map<String, Object> s=state();
        refreshSkip();
        long refreshNext=J.lng(s,"refreshNext",0L);
        Map<String, Object> missions=new LinkedHashMap<>();
        var sl=slots();
        // Reply keys are 1-based slot numbers "1" to "5"; empty slots are left out.
        for (int i=0;i<SLOTS;i++) {
            Map<String, Object> sm=J.asMap(sl.get(i));
            if (sm==null) continue;
            Map<String, Object> ms=J.map("missionID",sm.get("missionID"),"status",J.str(sm,"status","active"),
                "seed",J.lng(sm,"seed",0L),"difficulty",J.lng(sm,"difficulty",0L),
                "carName",sm.get("carName"),"carType",sm.get("carType"),"carTier",sm.get("carTier"),
                "points",J.lng(sm,"points",0L),"attempts",J.lng(sm,"attempts",0L));
            if (sm.get("lastCar")!=null) ms.put("lastCar",sm.get("lastCar"));
            missions.put(String.valueOf(i+1),ms);
        }
        Map<String, Object> sk=J.m(s,"skip");
        // If any slot is empty or no longer active, the refresh timer reports value 1 and next 0;
        // otherwise next is the larger of refreshNext and now plus refreshHours in seconds, so
        // with 12 hours it is never less than now + 43200.
        boolean empty=false;
        for (int i=0;i<SLOTS;i++) {
            Map<String, Object> sm=J.asMap(sl.get(i));
            if (sm==null||!"active".equals(J.str(sm,"status","active"))) empty=true;
        }
        long value=empty?1:0;
        long next=empty?0:Math.max(refreshNext,Game.now()+refreshHours*3600);
        return J.map("missionsTotals",J.map("claimsUsed",J.lng(s,"claimsUsed",0L),"skipsUsed",J.lng(s,"skipsUsed",0L)),
            "missionsTimers",J.map("missionsRefresh",J.map("value",value,"next",next),
                "skip",J.map("next",J.lng(sk,"next",0L),"maxFreeMissionsSkip",maxFreeSkips,
                    "freeAvailable",J.lng(sk,"freeAvailable",maxFreeSkips),"numberUsed",J.lng(sk,"numberUsed",0L))),
            "missions",missions,"globalDifficulty",J.lng(s,"globalDifficulty",0L),
            "missionsBossCounter",J.lng(s,"bossCounter",0L),"missionsArcs",J.copy(J.m(s,"arcs")));
    }

    /** Applies reported points/attempts to the matching active slots; returns the updates, or null if none. */
    @SuppressWarnings("unchecked")
    public Map<String,Object> applyPoints(Map<String,Object> ms) {
        // Keys are 1-based slot numbers; entries that name an out-of-range, empty or inactive
        // slot, or a different missionID, are skipped.
        if (ms==null||ms.isEmpty()) return null;
        Map<String,Object> updates=new LinkedHashMap<>();
        var sl=slots();
        for (var e:ms.entrySet()) {
            Map<String,Object> rep=J.asMap(e.getValue());
            int i=(int)J.lng(e.getKey(),0L)-1;
            if (rep==null||i<0||i>=SLOTS) continue;
            Map<String,Object> sm=J.asMap(sl.get(i));
            if (sm==null||!"active".equals(J.str(sm,"status","active"))
                ||!J.str(sm,"missionID","").equals(J.str(rep,"missionID",""))) continue;
            long pts=J.lng(rep,"points",0L);
            // Unless allowLower is set, points only rise: stored 80 with reported 50 stays 80,
            // while with allowLower the 50 replaces it.
            if (!J.bool(sm,"allowLower",false)) pts=Math.max(pts,J.lng(sm,"points",0L));
            // Reported attempts replace the stored count; if the report has none, the stored count
            // is kept.
            sm.put("points",pts); sm.put("attempts",J.lng(rep,"attempts",J.lng(sm,"attempts",0L)));
            if (rep.get("carID")!=null) sm.put("lastCar",J.map("carID",String.valueOf(rep.get("carID"))));
            Map<String,Object> u=J.map("points",sm.get("points"),"attempts",sm.get("attempts"),"status","active");
            if (sm.get("lastCar")!=null) u.put("lastCar",sm.get("lastCar"));
            updates.put(e.getKey(),u);
        }
        return updates.isEmpty()?null:J.map("updates",updates);
    }

    /** add: stores the missions sent in the request into their slots */
    @SuppressWarnings("unchecked")
    Map<String, Object> add(Game.Req q) {
        // Keys "1" to "5" fill slots 0 to 4, and other keys are ignored; refreshNext restarts
        // whenever the map is non-empty, even if no entry was stored.
        Map<String, Object> missions = J.asMap(q.p.get("missions"));
        if (missions != null) {
            for (var e : missions.entrySet()) {
                int slot = (int) J.lng(e.getKey(), 0L) - 1;
                Map<String, Object> m = J.asMap(e.getValue());
                if (m != null && slot >= 0 && slot < SLOTS) store(slot, m);
            }
            if (!missions.isEmpty()) state().put("refreshNext", Game.now() + refreshHours * 3600);
        }
        return meta();
    }
    @SuppressWarnings("unchecked")
    void store(int slot, Map<String, Object> m) {
        // Each stored mission starts active with zero points and attempts, no last car, and a
        // fresh seed in [0, Integer.MAX_VALUE).
        Map<String, Object> meta = J.map("missionID", m.get("missionID"), "status", "active",
                "seed", (long) rnd.nextInt(Integer.MAX_VALUE), "difficulty", J.lng(m, "difficulty", 0L),
                "carName", m.get("carName"), "carType", m.get("carType"), "carTier", m.get("carTier"),
                "required", J.lng(m, "required", 0L), "allowLower", J.bool(m, "allowLower", false),
                "points", 0L, "attempts", 0L, "lastCar", null);
        slots().set(slot, meta);
        // Storing a boss mission resets the boss counter.
        if ("BossMissions".equals(kind.get(J.str(m, "missionID", "")))) state().put("bossCounter", 0L);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> claim(Game.Req q) throws Game.Fail {
        // missionSlot is 1-based, so 1 selects index 0.
        int slot = (int) q.n("missionSlot", 0L) - 1;
        var sl = slots();
        Map<String, Object> m = slot >= 0 && slot < SLOTS ? J.asMap(sl.get(slot)) : null;
        if (m == null || !"active".equals(J.str(m, "status", "active")))
            throw new Game.Fail(MISSION_ALREADY_CLAIMED, "mission already claimed");
        Map<String, Object> items = player.apply(J.asMap(q.p.get("items")));
        m.put("status", "claimed");
        Map<String, Object> st = state();
        Map<String, Object> ar = J.asMap(q.p.get("arcProgress"));
        // Each arcProgress entry writes its fields as numbers into the arc of the same id,
        // replacing any earlier values.
        if (ar != null) for (var e : ar.entrySet()) {
            Map<String, Object> v = J.asMap(e.getValue());
            if (v == null) continue;
            Map<String, Object> arc = J.m(J.m(st, "arcs"), e.getKey());
            for (var x : v.entrySet()) arc.put(x.getKey(), J.lng(x.getValue(), 0L));
        }
        if (q.p.get("globalDifficulty") != null) st.put("globalDifficulty", q.n("globalDifficulty", 0L));
        Map<String, Object> cr = J.asMap(q.p.get("characterRelations"));
        if (cr != null) J.m(st, "characterRelations").putAll(cr);
        // bossCounter grows on every claim of a mission that did not come from BossMissions,
        // including ids found in no sheet, and restarts when a boss mission is stored.
        st.put("claimsUsed", J.lng(st, "claimsUsed", 0L) + 1);
        if (!"BossMissions".equals(kind.get(J.str(m, "missionID", ""))))
            st.put("bossCounter", J.lng(st, "bossCounter", 0L) + 1);
        Map<String, Object> out = meta();
        out.put("items", items);
        return out;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> skip(Game.Req q) throws Game.Fail {
        // Unlike claim, an empty or out-of-range slot does not fail: items are still applied and
        // the skip is still counted.
        int n = (int) q.n("missionSlot", 0L), slot = n - 1;
        var sl = slots();
        Map<String, Object> m = slot >= 0 && slot < SLOTS ? J.asMap(sl.get(slot)) : null;
        Map<String, Object> items = player.apply(J.asMap(q.p.get("items")));
        Map<String, Object> st = state();
        if (m != null) { // skipping a story mission grants its arc fillers
            String arcId = storyArc.get(J.str(m, "missionID", ""));
            if (arcId != null) {
                // Two fillers are granted unless the arc's sheet row gives
                // fillersOnSkippingMission, so an arc with 1 filler and a value of 3 ends with 4.
                long fillers = 2;
                for (var a : game.sheets.rows("Missions", "MissionArcs"))
                    if (arcId.equals(J.str(a, "id", ""))) fillers = J.lng(a, "fillersOnSkippingMission", 2L);
                Map<String, Object> arc = J.m(J.m(st, "arcs"), arcId);
                arc.put("fillers", J.lng(arc, "fillers", 0L) + fillers);
            }
        }
        refreshSkip();
        Map<String, Object> sk = J.m(st, "skip");
        long free = J.lng(sk, "freeAvailable", maxFreeSkips);
        // Spending the last free skip starts the one-day timer; when none are free, the skip is
        // still counted in numberUsed and skipsUsed.
        if (free > 0) {
            free--;
            sk.put("freeAvailable", free);
            if (free == 0) sk.put("next", Game.now() + SKIP_PERIOD);
        }
        sk.put("numberUsed", J.lng(sk, "numberUsed", 0L) + 1);
        st.put("skipsUsed", J.lng(st, "skipsUsed", 0L) + 1);
        Map<String, Object> missions = J.asMap(q.p.get("missions"));
        // The replacement mission is looked up under the same 1-based key; if present it fills the
        // slot, otherwise the old mission is marked skipped.
        Map<String, Object> nm = missions == null ? null : J.asMap(missions.get(String.valueOf(n)));
        if (nm != null && slot >= 0) store(slot, nm);
        else if (m != null) m.put("status", "skipped");
        Map<String, Object> out = meta();
        out.put("items", items);
        // The skipped mission is cleared after the reply is built, so this reply still lists it as
        // skipped and later replies omit the slot.
        if (m != null && "skipped".equals(m.get("status"))) sl.set(slot,null);
        return out;
    }
}
