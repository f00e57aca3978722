package fft;

import static fft.TestGame.at;
import static fft.TestGame.m;
import static fft.TestGame.n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class EventsTest {
    final TestGame t;

    public EventsTest() throws Exception {
        t = new TestGame();
        t.guest();
    }

    Map<String, Object> race(String type, String end) {
        String race = (String) t.p("raceStart", "{'raceType':'" + type + "'}").get("raceID");
        return t.p("raceEnd", "{'raceID':'" + race + "'" + end + "}");
    }

    /** Community takedowns past the target: the hero event enters its series phase. */
    Map<String, Object> reachTakedownTarget() {
        long target = J.lng(t.game.sheets.row("Events", "Community", "TakedownIntro"), "targetCount", -1);
        assertEquals(target, n(t.p("eventGetCommunity", "{}"), "communityTotal.1.target"));
        t.p("raceEnd", "{'takedowns':" + (target - 1) + "}");
        assertEquals(target - 1, n(t.p("eventGetCommunity", "{}"), "communityTotal.1.currentTotal"));
        return t.p("raceEnd", "{'takedowns':1}");
    }

    @Test
    public void dailyChallengeKeepsTheBestScoreAndCapsCash() {
        long cap = J.lng(t.game.sheets.row("Gameplay", "Challenges", "Daily_Takedown"), "cashCap", -1);
        long cash = t.qty("c_Cash");
        Map<String, Object> first = race("TakedownRace_1", ",'score':20,'raceCash':" + (cap - 500) + ",'raceMeta':{'takedowns':20}");
        assertEquals(20L, n(first, "challenge.myBest.scoreDetails.score"));
        assertEquals(20L, n(first, "challenge.myBest.scoreDetails.takedowns"));
        long rank = n(first, "challenge.myBest.position");
        assertTrue(rank >= 1 && rank < 250);
        Map<String, Object> second = race("TakedownRace_1", ",'score':10,'raceCash':1000,'raceMeta':{'takedowns':10}");
        assertEquals(20L, n(second, "challenge.myBest.scoreDetails.score"));
        assertEquals(cap, n(second, "challenge.cashCap.earned"));
        assertEquals(cash + cap, t.qty("c_Cash"));
        assertNull(race("TakedownRace_1", ",'score':30,'raceCash':1000").get("items"));

        assertEquals(30L, n(t.p("statsChallengeLeaderboard", "{'challengeID':'Daily_Takedown'}"), "userStats.scoreDetails.score"));
        assertEquals(J.list(), t.p("statsChallengeLeaderboard", "{'challengeID':'Daily_Distance'}").get("items"));
        Map<String, Object> round = m(t.p("challengeGetAllData", "{}"), "challenges.Daily_Takedown.currentRound");
        assertEquals(30L, n(round, "myBest.scoreDetails.score"));
        assertEquals(cap, n(round, "cashCap.earned"));
        assertNotNull(m(t.p("challengeGetAllData", "{}"), "challenges.Daily_Distance.currentRound"));
    }

    @Test
    public void chainEventIsJoinedRacedAndClaimed() {
        t.p("carAdd", "{'carName':'Harrier'}");
        Map<String, Object> chains = m(t.p("eventGetAllData", "{}"), "chainEvents");
        String chain = null;
        for (Map.Entry<String, Object> e : chains.entrySet()) {
            if ("open".equals(at(e.getValue(), "state"))) chain = e.getKey();
            else assertEquals("locked", at(e.getValue(), "state"));
        }
        assertNotNull("no open chain this week: " + chains.keySet(), chain);
        Map<String, Object> def = t.game.sheets.row("Events", "ChainEvents", chain);
        String id = "{'chainEventID':'" + chain + "'}";

        long gold = t.qty("c_Gold");
        Map<String, Object> joined = t.p("raceChainJoin", id);
        assertEquals(gold, n(joined, "items.c_Gold.qty"));
        assertEquals(1L, n(joined, "chainEvents." + chain + ".entered"));
        long cost = n(joined, "chainEvents." + chain + ".entryCost");
        assertEquals(J.lng(J.asList(def.get("entryCost")).get(0), -1), cost);
        assertEquals(gold - cost, n(t.p("raceChainJoin", id), "items.c_Gold.qty"));

        Map<String, Object> end = null;
        for (Object r : J.asList(def.get("races"))) {
            end = race(Sheets.ref(r), ",'raceCash':10,'bonusCash':5,'distance':20000");
        }
        assertEquals("completed", at(end, "chainEvents." + chain + ".state"));
        assertEquals(20000L * J.asList(def.get("races")).size(), n(end, "chainEvents." + chain + ".overallScoreBest"));

        Map<String, Object> claimed = t.p("raceChainAcknowledge", id);
        Map<String, Object> prize = J.asMap(m(claimed, "pendingCases").values().iterator().next());
        assertEquals(def.get("prizeCaseType"), prize.get("caseID"));
        assertEquals("ChainEvent", prize.get("type"));
        assertEquals(J.map("u_Harrier", 25L), at(prize, "contents.items"));
        assertEquals("mastered", at(claimed, "chainEvents." + chain + ".state"));
        assertEquals(0L, n(claimed, "chainEvents." + chain + ".entered"));
        assertEquals(1, m(t.p("raceChainAcknowledge", id), "pendingCases").size());   // paid once
    }

    @Test
    public void heroEventLendsItsCarAndGivesItOnCompletion() {
        assertEquals(0L, t.p("sessionInit", "{}").get("offersAvailable"));
        assertEquals(1L, reachTakedownTarget().get("offersAvailable"));
        assertEquals(1L, t.p("sessionInit", "{}").get("offersAvailable"));
        assertEquals(J.map(), t.p("eventGetCommunity", "{}").get("communityTotal"));
        assertNull(t.p("raceEnd", "{'takedowns':1}").get("offersAvailable"));

        Map<String, Object> lent = t.p("carAddSpecialEvent", "{}");
        String car = (String) lent.get("carID");
        assertEquals(J.str(t.game.sheets.row("Series", "Series", "HeroEscort"), "eventCar", null), at(lent, "carDetails.name"));
        assertEquals(n(lent, "specialEvents.1.endDate"), n(lent, "carDetails.loanExpires"));
        assertEquals(car, at(lent, "specialEvents.1.carID"));

        assertEquals(0L, n(race("HeroRace_1a", ",'won':0"), "specialEvents.1.progress.HeroRound_1.userProgress"));
        assertEquals(1L, n(race("HeroRace_1a", ",'won':1"), "specialEvents.1.progress.HeroRound_1.userProgress"));
        Map<String, Object> round = race("HeroRace_1b", ",'won':1");
        assertEquals(2L, n(round, "specialEvents.1.progress.HeroRound_1.userProgress"));
        assertEquals("HeroChapter01", at(round, "specialEvents.1.pendingPrize"));
        t.p("caseSetPending", "{'caseID':'HeroChapter01','caseType':'SeriesChapter'}");
        assertNull(at(t.p("raceGetSpecialEvents", "{}"), "specialEvents.1.pendingPrize"));
        assertNull(at(race("HeroRace_1a", ",'won':1"), "specialEvents.1.pendingPrize"));   // round already done
        Map<String, Object> last = t.p("raceSkipSeries", "{'raceType':'HeroRace_2a'}");
        assertEquals(1L, n(last, "specialEvents.1.complete"));

        Map<String, Object> ack = t.p("raceSpecialEventAcknowledge", "{}");
        assertEquals(1L, ack.get("won"));
        assertEquals(0L, ack.get("offersAvailable"));
        assertEquals(1, m(ack, "pendingCases").size());   // the chapter case alone, no consolation
        assertNull(at(t.p("carGetDetails", "{'carID':'" + car + "'}"), "carDetails.loanExpires"));
        assertEquals(J.map(), t.p("raceGetSpecialEvents", "{}").get("specialEvents"));
    }

    @Test
    public void heroEventTakesTheCarBackAndConsolesWhenIncomplete() {
        assertEquals(J.map(), m(t.p("raceSpecialEventAcknowledge", "{}"), "pendingCases"));   // no series yet
        reachTakedownTarget();
        String car = (String) t.p("carAddSpecialEvent", "{}").get("carID");
        race("HeroRace_1a", ",'won':1");
        Map<String, Object> ack = t.p("raceSpecialEventAcknowledge", "{}");
        assertEquals(0L, ack.get("won"));
        Map<String, Object> consolation = J.asMap(m(ack, "pendingCases").values().iterator().next());
        assertEquals("HeroConsolation", consolation.get("caseID"));
        assertEquals("SeriesChapterFail", consolation.get("type"));
        assertEquals(1, m(t.p("raceSpecialEventAcknowledge", "{}"), "pendingCases").size());
        assertEquals(Garage.NO_CAR, t.error("carGetDetails", "{'carID':'" + car + "'}"));
    }
}
