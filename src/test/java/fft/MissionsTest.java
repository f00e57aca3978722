package fft;

import static fft.TestGame.at;
import static fft.TestGame.m;
import static fft.TestGame.n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

public class MissionsTest {
    final TestGame t;

    public MissionsTest() throws Exception {
        t = new TestGame();
        t.guest();
    }

    Map<String, Object> skip() {
        return m(t.p("missionsSkip", "{'missionSlot':1}"), "missionsMeta.missionsTimers.skip");
    }

    @Test
    public void addReportClaimSkipAndClear() {
        Map<String, Object> added = t.p("missionsAdd",
                "{'missions':{'1':{'missionID':'Story_1'},'2':{'missionID':'Boss_1'},'3':{'missionID':'Filler_1'}}}");
        assertEquals(3, m(added, "missionsMeta.missions").size());
        assertEquals(1L, n(added, "missionsMeta.missionsTimers.missionsRefresh.value"));

        Map<String, Object> report = t.p("missionsGet", "{'missionsPoints':{'3':{'missionID':'Filler_1','points':40,'attempts':2}}}");
        assertEquals(40L, n(report, "missionsPoints.updates.3.points"));
        assertEquals(2L, n(report, "missionsMeta.missions.3.attempts"));

        long cash = t.qty("c_Cash");
        Map<String, Object> claimed = t.p("missionsClaim",
                "{'missionSlot':3,'items':{'Cash':100},'arcProgress':{'Arc_1':{'progress':2}}}");
        assertEquals(cash + 100, n(claimed, "items.c_Cash.qty"));
        assertEquals(2L, n(claimed, "missionsMeta.missionsArcs.Arc_1.progress"));
        assertEquals(1L, n(claimed, "missionsMeta.missionsBossCounter"));
        assertEquals("claimed", at(claimed, "missionsMeta.missions.3.status"));
        assertEquals(Missions.MISSION_ALREADY_CLAIMED, t.error("missionsClaim", "{'missionSlot':3}"));

        Map<String, Object> skipped = t.p("missionsSkip", "{'missionSlot':1}");
        assertEquals(3L, n(skipped, "missionsMeta.missionsArcs.Arc_1.fillers"));
        assertEquals(1L, n(skipped, "missionsMeta.missionsTimers.skip.freeAvailable"));
        assertNull(at(t.p("missionsGet", "{}"), "missionsMeta.missions.1"));

        Map<String, Object> cleared = t.p("missionsClear", "{}");
        assertEquals(J.map(), at(cleared, "missionsMeta.missions"));
        assertEquals(1L, n(cleared, "missionsMeta.missionsTimers.missionsRefresh.value"));
    }

    @Test
    public void freeSkipsRunOutAndRefillAfterTheirTimer() {
        t.p("missionsAdd", "{'missions':{'1':{'missionID':'Filler_1'}}}");
        Map<String, Object> first = skip();
        assertEquals(1L, n(first, "freeAvailable"));
        assertEquals(1L, n(first, "numberUsed"));
        assertEquals(0L, n(first, "next"));

        Map<String, Object> second = skip();
        assertEquals(0L, n(second, "freeAvailable"));
        assertEquals(2L, n(second, "numberUsed"));
        assertEquals(Game.now() + Missions.SKIP_PERIOD, n(second, "next"), 5);
        assertEquals(3L, n(skip(), "numberUsed"));

        m(t.game.store.root, "missions.skip").put("next", Game.now() - 1);
        Map<String, Object> refilled = m(t.p("missionsGet", "{}"), "missionsMeta.missionsTimers.skip");
        assertEquals(2L, n(refilled, "freeAvailable"));
        assertEquals(0L, n(refilled, "numberUsed"));
    }

    @Test
    public void pointReportsKeepTheBestForTheSameMission() {
        t.p("missionsAdd", "{'missions':{'1':{'missionID':'Random_1'},'2':{'missionID':'Random_1','allowLower':true}}}");
        t.p("missionsGet", "{'missionsPoints':{'1':{'missionID':'Random_1','points':50},'2':{'missionID':'Random_1','points':50}}}");
        Map<String, Object> r = t.p("missionsGet", "{'missionsPoints':{'1':{'missionID':'Random_1','points':30},"
                + "'2':{'missionID':'Random_1','points':30},'3':{'missionID':'Random_1','points':9}}}");
        assertEquals(50L, n(r, "missionsPoints.updates.1.points"));
        assertEquals(30L, n(r, "missionsPoints.updates.2.points"));
        assertNull(at(r, "missionsPoints.updates.3"));
        assertNull(t.p("missionsGet", "{'missionsPoints':{'1':{'missionID':'Other','points':90}}}").get("missionsPoints"));
    }

    @Test
    public void bossMissionsResetTheCounterAndDoNotAdvanceIt() {
        t.p("missionsAdd", "{'missions':{'1':{'missionID':'Filler_1'}}}");
        t.p("missionsClaim", "{'missionSlot':1}");
        t.p("missionsAdd", "{'missions':{'1':{'missionID':'Boss_1'}}}");
        assertEquals(0L, n(t.p("missionsGet", "{}"), "missionsMeta.missionsBossCounter"));
        assertEquals(0L, n(t.p("missionsClaim", "{'missionSlot':1}"), "missionsMeta.missionsBossCounter"));
    }
}
