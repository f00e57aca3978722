/*
 * Exercises account and profile calls, with a fresh TestGame per test and no automatic guest, so
 * the state before any account exists can be checked. Each test makes its own guest, calls the
 * session, profile, name, inventory, level and acknowledgement handlers, and checks the payload or
 * the stored state.
 */
package fft;

import static fft.TestGame.at;
import static fft.TestGame.m;
import static fft.TestGame.n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SessionTest {
    final TestGame t;

    public SessionTest() throws Exception {
        t = new TestGame();
    }

    @Test
    public void guestAccountIsCreatedOnce() {
        // Before sessionGuest there is no account: userID is 0 and there are no items.
        Map<String, Object> before = t.p("sessionInit", "{}");
        assertEquals(0L, before.get("userID"));
        assertNull(before.get("items"));

        Map<String, Object> settings = t.game.sheets.settings("Common");
        Map<String, Object> first = t.guest();
        assertEquals(1L, first.get("newUser"));
        // Starting balances come from the Common sheet settings; the -1 default makes a missing
        // setting fail the check instead of matching.
        assertEquals(J.lng(settings, "startingCash", -1), n(first, "items.c_Cash.qty"));
        assertEquals(J.lng(settings, "startingGold", -1), n(first, "items.c_Gold.qty"));

        t.p("profileUpdateInventory", "{'items':{'Cash':-100}}");
        // A second sessionGuest returns the same account without newUser, and the 100 spent
        // earlier is still gone, so the account is not recreated.
        Map<String, Object> again = t.guest();
        assertNull(again.get("newUser"));
        assertEquals(first.get("userID"), again.get("userID"));
        assertEquals(J.lng(settings, "startingCash", -1) - 100, n(again, "items.c_Cash.qty"));
        assertEquals(again.get("items"), t.p("sessionInit", "{}").get("items"));
    }

    @Test
    public void profileSettingsAndNames() {
        t.guest();
        t.p("sessionSetLanguage", "{'lang':'fr'}");
        // An empty body leaves the language at fr.
        t.p("sessionSetLanguage", "{}");
        assertEquals("fr", at(t.game.store.root, "account.language"));
        t.p("profileSettings", "{'push':1}");
        assertEquals("RO", t.p("profileSetCountry", "{'countryCode':'RO'}").get("countryCode"));
        t.p("profileSetAvatar", "{'avatar':7}");
        Map<String, Object> gdpr = t.p("profileSetGDPRSettings", "{'consentedToTerms':1,'seenUnderageShopMessage':1}");
        assertEquals(1L, n(gdpr, "gdprSettings.seenUnderageShopMessage"));

        List<Object> names = J.asList(t.p("nameReserve", "{'page':2}").get("results"));
        assertEquals(10, names.size());
        // The same page gives the same ten names, so a name picked from one call can be used
        // later.
        assertEquals(names, t.p("nameReserve", "{'page':2}").get("results"));
        Map<String, Object> pick = J.asMap(names.get(3));
        // The name is set from the first and last IDs of the fourth entry, and the reply carries
        // every profile setting made above.
        Map<String, Object> profile = t.p("profileSetName", "{'firstID':" + pick.get("firstID")
                + ",'lastID':" + pick.get("lastID") + ",'versionID':1}");
        assertEquals(pick.get("display"), profile.get("displayName"));
        assertEquals(1L, profile.get("userSettingsPushNotifications"));
        assertEquals("RO", profile.get("countryCode"));
        assertEquals(7L, profile.get("avatar"));
        assertEquals(1L, n(profile, "gdprSettings.seenUnderageShopMessage"));
    }

    @Test
    public void inventoryUpdateGrantsAndRefusesOverspending() {
        t.guest();
        long cash = t.qty("c_Cash");
        assertEquals(cash, n(t.p("profileGetInventory", "{}"), "items.c_Cash.qty"));

        Map<String, Object> r = t.p("profileUpdateInventory",
                "{'items':{'Cash':-100,'u_Sparrow':5},'carsAdd':{'Sparrow':{}},'carParts':{'Wheels':['Chrome']}}");
        assertEquals(cash - 100, n(r, "items.c_Cash.qty"));
        assertEquals(5L, n(r, "items.u_Sparrow.qty"));
        assertEquals("Sparrow", at(r, "carsAdd.success.0.name"));
        assertEquals(J.list("Chrome"), at(r, "carParts.Wheels"));

        // Cash +50 is valid alone, but Gold -999999 would go below zero; the whole update is
        // refused, extra names Gold, and cash stays at cash - 100.
        Map<String, Object> refused = t.reply("profileUpdateInventory", "{'items':{'Cash':50,'Gold':-999999}}");
        assertEquals(Player.INVENTORY_VALUE_BELOW_ZERO, refused.get("error"));
        assertEquals("Gold", refused.get("extra"));
        assertEquals(cash - 100, t.qty("c_Cash"));
    }

    @Test
    public void levelUpNeverLowersAndQueuesACase() {
        t.guest();
        // Reaching level 3 queues a single LevelUp case.
        Map<String, Object> r = t.p("profileLevelUp", "{'newUserLevel':3}");
        assertEquals(3L, n(r, "items.c_Level.qty"));
        Map<String, Object> pending = m(r, "pendingCases");
        assertEquals(1, pending.size());
        assertEquals("LevelUp", at(pending.values().iterator().next(), "caseID"));
        // A lower level is ignored, and an empty body raises the level by one, from 3 to 4.
        assertEquals(3L, n(t.p("profileLevelUp", "{'newUserLevel':2}"), "items.c_Level.qty"));
        assertEquals(4L, n(t.p("profileLevelUp", "{}"), "items.c_Level.qty"));
    }

    @Test
    public void newsAndAcknowledgementsAnswerOk() {
        t.guest();
        assertEquals(J.list(), t.p("newsGet", "{}").get("results"));
        for (String call : new String[] {"newsRead", "sessionLatencyTest", "sessionKeepAlive", "sessionLogout",
                "overquery", "profileSetAvatarConnection", "raceSaveGhost", "raceGetChallengeGhosts"}) {
            // Each of these calls replies with exactly ok 1; the call name labels a failing
            // assertion.
            assertEquals(call, J.map("ok", 1L), t.p(call, "{}"));
        }
    }
}
