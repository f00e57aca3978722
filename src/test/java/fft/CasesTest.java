package fft;

import static fft.TestGame.at;
import static fft.TestGame.m;
import static fft.TestGame.n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CasesTest {
    final TestGame t;

    public CasesTest() throws Exception {
        t = new TestGame();
        t.guest();
    }

    /** Queues a case and returns its pending id. */
    String pending(String caseID, String type, String category) {
        Map<String, Object> before = m(t.p("caseGetAll", "{}"), "pendingCases");
        Map<String, Object> after = m(t.p("caseSetPending",
                "{'caseID':'" + caseID + "','caseType':'" + type + "','caseCategory':'" + category + "'}"), "pendingCases");
        after.keySet().removeAll(before.keySet());
        return after.keySet().iterator().next();
    }

    @Test
    public void slotCasesAreQueuedPlacedTimedAndClaimed() {
        assertEquals(Cases.PENDING_INVALID, t.error("caseSetPending", "{'caseID':'Nope'}"));
        String p1 = pending("Case_Common", "Common", "slot");
        assertEquals(1L, n(t.p("caseGetAll", "{}"), "slotCaseCount"));
        Map<String, Object> placed = t.p("caseSetSlot", "{'pendingCaseID':'" + p1 + "'}");
        assertEquals("Case_Common", at(placed, "cases.0.caseID"));
        assertFalse(m(placed, "pendingCases").containsKey(p1));

        long hours = J.lng(t.game.cases.caseRow("Case_Common"), "timeToOpen", -1);
        long available = n(t.p("caseActivateSlot", "{'caseSlotID':1}"), "cases.0.available");
        assertEquals(Game.now() + hours * 3600, available, 2);
        assertEquals(available - 3600, n(t.p("caseUpdateTimingSlot", "{'caseSlotID':1,'timeReduction':1}"), "cases.0.available"));
        assertEquals(Game.now(), n(t.p("caseUpdateTimingSlot", "{'caseSlotID':1,'timeReduction':99}"), "cases.0.available"), 2);

        long gold = t.qty("c_Gold");
        Map<String, Object> claimed = t.p("caseClaimSlot", "{'caseSlotID':1,'cost':{'Gold':10},'items':{'Cash':400}}");
        assertEquals(gold - 10, n(claimed, "items.c_Gold.qty"));
        assertEquals(1L, n(claimed, "cases.0.empty"));
        assertEquals(Cases.SLOT_EMPTY, t.error("caseClaimSlot", "{'caseSlotID':1}"));

        for (int i = 0; i < Cases.SLOTS; i++) t.p("caseSetSlot", "{'pendingCaseID':'" + pending("Case_Rare", "Rare", "slot") + "'}");
        String extra = pending("Case_Rare", "Rare", "slot");
        assertEquals(Cases.ALL_FULL, t.error("caseSetSlot", "{'pendingCaseID':'" + extra + "'}"));
        assertEquals(1L, n(t.p("caseClearSlot", "{'caseSlotID':2}"), "cases.1.empty"));
        assertEquals("Case_Rare", at(t.p("caseSetSlot", "{'pendingCaseID':'" + extra + "'}"), "cases.1.caseID"));
    }

    @Test
    public void instantAndPendingCasesOpenClaimAndClear() {
        String instant = pending("LevelUp", "LevelUp", "instant");
        long cash = t.qty("c_Cash");
        Map<String, Object> claimed = t.p("caseClaimInstant", "{'pendingCaseID':'" + instant + "','items':{'Cash':250}}");
        assertEquals(cash + 250, n(claimed, "items.c_Cash.qty"));
        assertEquals(Cases.INSTANT_INVALID, t.error("caseClaimInstant", "{'pendingCaseID':'" + instant + "'}"));

        String rolled = pending("LevelUp", "LevelUp", "instant");
        String other = pending("Case_Rare", "Rare", "slot");
        Map<String, Object> contents = m(t.p("raceChainAcknowledge", "{}"), "pendingCases." + rolled + ".contents.items");
        assertTrue(J.lng(contents, "c_Cash", 0) >= J.lng(t.game.cases.caseRow("LevelUp"), "guaranteedCash", -1));
        cash = t.qty("c_Cash");
        Map<String, Object> opened = t.p("caseOpenPending", "{'pendingCaseID':'" + rolled + "'}");
        assertEquals(cash + J.lng(contents, "c_Cash", 0), n(opened, "items.c_Cash.qty"));
        assertNull(at(opened, "pendingCases." + rolled));
        assertEquals(Cases.INSTANT_INVALID, t.error("caseOpenPending", "{'pendingCaseID':'" + rolled + "'}"));

        assertEquals(J.map(), t.p("caseClearPending", "{'pendingCaseID':'" + other + "'}").get("pendingCases"));
        assertEquals(Cases.CLEAR_INVALID, t.error("caseClearPending", "{'pendingCaseID':'" + other + "'}"));
        assertEquals(Cases.PENDING_ID_INVALID, t.error("caseClaimSlot", "{'pendingCaseID':'" + other + "'}"));
    }

    @Test
    public void rolledCardsGoToOwnedCarsOfTheCaseRarityOrAnyOwnedCar() {
        Map<String, Object> row = t.game.cases.caseRow("Case_Rare");
        assertEquals(J.list("c_Cash", "c_Gold"), J.list(t.game.cases.roll("Case_Rare").keySet().toArray()));
        t.p("carAdd", "{'carName':'Sparrow'}");
        assertEquals(J.lng(row, "totalCards", -1), J.lng(t.game.cases.roll("Case_Rare"), "u_Sparrow", 0));
        t.p("carAdd", "{'carName':'Kestrel'}");
        Map<String, Object> rolled = t.game.cases.roll("Case_Rare");
        assertEquals(J.lng(row, "totalCards", -1), J.lng(rolled, "u_Kestrel", 0) + J.lng(rolled, "u_Sparrow", 0));
        assertTrue(J.lng(rolled, "u_Kestrel", 0) >= J.lng(row, "maxRare", -1));
        assertEquals(J.lng(row, "guaranteedGold", -1), J.lng(rolled, "c_Gold", 0));
    }

    @Test
    public void freeGiftsOpenOneSlotAtATime() {
        Map<String, Object> gifts = m(t.p("giftsGet", "{}"), "gifts");
        assertEquals(1L, gifts.get("freeGiftSlot"));
        assertEquals(t.game.sheets.rows("Common", "FreeGiftsOrder").get(0).get("id"), gifts.get("giftSet"));

        long cash = t.qty("c_Cash");
        Map<String, Object> claim = t.p("giftsClaim", "{'giftIndex':1,'items':{'Cash':100},'caseID':'LevelUp'}");
        assertEquals(cash + 100, n(claim, "items.c_Cash.qty"));
        assertEquals(2L, n(claim, "gifts.freeGiftSlot"));
        long claimHours = J.lng(t.game.sheets.settings("Common"), "freeGiftClaimTime", -1);
        assertEquals(Game.now() + claimHours * 3600, n(claim, "gifts.timers.claim"), 2);
        assertEquals(1, m(claim, "pendingCases").size());
        assertEquals(Cases.GIFTS_NOT_READY, t.error("giftsClaim", "{'giftIndex':2}"));
        m(t.game.store.root, "gifts").put("claimAt", Game.now() - 10);
        assertEquals(Cases.GIFTS_NOT_READY, t.error("giftsClaim", "{'giftIndex':1}"));
        assertEquals(3L, n(t.p("giftsClaim", "{'giftIndex':2}"), "gifts.freeGiftSlot"));
    }

    @Test
    public void storeListsTheSheetsAndRemoveAdsUntilBought() {
        Map<String, Object> sections = m(t.p("sessionInit", "{}"), "store.sections");
        List<Object> cases = J.asList(at(sections, "cases.items"));
        assertEquals(t.game.sheets.rows("Common", "StoreCases").size(), cases.size());
        assertEquals("Case_Rare", at(cases.get(0), "item.type"));
        assertEquals(t.game.sheets.rows("Common", "CashPacks").size(), J.asList(at(sections, "cashPack.items")).size());
        assertEquals(J.list("Gold_Small"), J.list(J.asList(at(sections, "goldPack.items")).stream()
                .map(i -> at(i, "legacySheetReference")).toArray()));
        assertEquals("NoAds", at(sections, "misc.items.0.item.type"));

        t.game.store.root.put("iap", J.map("removeAds", 1L));
        assertEquals(J.list(), at(t.p("sessionInit", "{}"), "store.sections.misc.items"));
    }
}
