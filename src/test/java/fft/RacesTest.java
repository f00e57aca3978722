/*
 * Exercises race calls on a fresh TestGame whose constructor already makes a guest, so each test
 * starts with the starting cash and gold. Training races are started, ended, rewarded and skipped.
 * Versus races go through versusRace, and their league, score and prize state is read back from
 * several calls.
 */
package fft;

import static fft.TestGame.at;
import static fft.TestGame.m;
import static fft.TestGame.n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

public class RacesTest {
    final TestGame t;

    public RacesTest() throws Exception {
        t = new TestGame();
        t.guest();
    }

    /**
     * finish is placed inside the raceEnd body, so it must be empty or begin with a comma; only
     * the versus part of the reply is returned.
     */
    Map<String, Object> versusRace(String finish) {
        String race = (String) t.p("raceGetOpponents", "{'versusID':'Versus_1v1'}").get("raceID");
        return m(t.p("raceEnd", "{'raceID':'" + race + "'" + finish + "}"), "versus");
    }

    @Test
    public void racesAreRecordedRewardedAndSkipped() {
        String race = (String) t.p("raceStart", "{'raceType':'TrainingRace_1'}").get("raceID");
        // Restarting with a known raceID returns that ID instead of opening another race.
        assertEquals(race, t.p("raceStart", "{'raceID':'" + race + "','raceLevel':'2'}").get("raceID"));
        assertEquals(1L, t.p("raceEnd", "{'raceID':'" + race + "','won':1,'raceCash':150}").get("won"));
        long cash = t.qty("c_Cash");
        // Ending with raceCash 150 leads to a reward of 300 cash; the second call, with an unknown
        // raceID, leaves the total at cash + 300, so nothing is paid twice.
        assertEquals(cash + 300, n(t.p("raceReward", "{'raceID':'" + race + "'}"), "items.c_Cash.qty"));
        assertEquals(cash + 300, n(t.p("raceReward", "{'raceID':'nope'}"), "items.c_Cash.qty"));

        long gold = t.qty("c_Gold");
        Map<String, Object> paid = t.p("raceSkip", "{'items':{'Gold':-5}}");
        assertEquals(gold - 5, n(paid, "items.c_Gold.qty"));
        assertEquals(1L, n(paid, "skipDetails.freeAvailable"));
        Map<String, Object> free = m(t.p("raceSkip", "{'raceType':'TrainingRace_1'}"), "skipDetails");
        assertEquals(0L, n(free, "freeAvailable"));
        assertEquals(2L, n(free, "numberUsed"));
        // The free skip moves next a day ahead; the delta of 5 seconds allows for time passing
        // during the call.
        assertEquals(Game.now() + 24 * 3600, n(free, "next"), 5);
        assertEquals(Player.INVENTORY_VALUE_BELOW_ZERO, t.error("raceSkip", "{'items':{'Gold':-999999}}"));
        // The refused skip is not counted, so numberUsed stays at 2.
        assertEquals(2L, n(t.p("raceGetSkipCount", "{}"), "skipDetails.numberUsed"));

        m(t.game.store.root, "races.skip").put("next", Game.now() - 1);
        assertEquals(1L, n(t.p("raceGetSkipCount", "{}"), "skipDetails.freeAvailable"));
    }

    @Test
    public void versusScoresByPositionAndHoldsTheLeaguePrize() {
        Map<String, Object> won = versusRace(",'finishPosn':1");
        // From a score of 0, a first place adds 30; the second win brings the score to 60, which
        // reaches League_2 and holds that league's prize as pending.
        assertEquals(30L, won.get("change"));
        assertEquals("League_1", won.get("league"));
        Map<String, Object> promoted = versusRace(",'finishPosn':1");
        assertEquals(60L, promoted.get("score"));
        assertEquals("League_2", promoted.get("league"));
        assertEquals("League_2", promoted.get("pendingPrizeLeague"));

        // No position counts as last place: the last entry of the league's points.
        Map<String, Object> dropped = versusRace("");
        // The change of -15 takes the score from 60 to 45 and back to League_1, while bestLeague
        // and the pending prize stay at League_2.
        assertEquals(-15L, dropped.get("change"));
        assertEquals("League_1", dropped.get("league"));
        assertEquals("League_2", dropped.get("bestLeague"));
        assertEquals("League_2", dropped.get("pendingPrizeLeague"));

        // Queuing the League_2 case clears pendingPrizeLeague, and the score of 45 is untouched.
        t.p("caseSetPending", "{'caseID':'Case_League','caseLeague':'League_2','caseType':'Epic','caseCategory':'slot'}");
        Map<String, Object> versus = m(t.p("sessionInit", "{}"), "versus.Versus_1v1");
        assertNull(versus.get("pendingPrizeLeague"));
        assertEquals(45L, versus.get("score"));

        assertEquals("", t.p("profileVersusFlag", "{'versusID':'Versus_1v1'}").get("highestFlag"));
        assertEquals("League_2", t.p("profileVersusFlag", "{'versusID':'Versus_1v1','league':'League_2'}").get("highestFlag"));
        assertEquals("League_2", at(t.p("sessionInit", "{}"), "versus.Versus_1v1.highestFlag"));
        Map<String, Object> board = t.p("statsVersusLeaderboard", "{'versusID':'Versus_1v1'}");
        assertEquals(45L, n(board, "items.0.scoreDetails.score"));
        assertEquals(0, J.asList(t.p("statsVersusLeaderboard", "{'versusID':'Other'}").get("items")).size());
    }

    @Test
    public void versusScoreNeverDropsBelowZero() {
        // Ninth place on a fresh score of 0 would go negative, but the score is held at 0.
        assertEquals(0L, versusRace(",'finishPosn':9").get("score"));
    }
}
