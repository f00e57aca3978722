package fft;

import static fft.TestGame.at;
import static fft.TestGame.m;
import static fft.TestGame.n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GarageTest {
    final TestGame t;

    public GarageTest() throws Exception {
        t = new TestGame();
        t.guest();
    }

    String addCar(String name) {
        return (String) t.p("carAdd", "{'carName':'" + name + "'}").get("carID");
    }

    @Test
    public void carsAreAddedListedAndSold() throws Exception {
        Map<String, Object> one = t.p("carAdd", "{'carName':'Sparrow','carParts':{'Body':['Stripe']},'items':{'Cash':-10}}");
        String sparrow = (String) one.get("carID");
        assertEquals("Body=SparrowStock", at(one, "carDetails.display"));
        assertEquals(J.list("Stripe"), at(t.p("carGetAllDetails", "{}"), "carParts.Body"));

        Map<String, Object> several = t.p("carAdd", "{'carsAdd':{'a':{'carName':'Kestrel'},'Sparrow':{},'Ghost':{}}}");
        assertEquals("Kestrel", at(several, "carsAdd.success.0.name"));
        assertEquals(J.map("carName", "Sparrow", "reason", "owned"), at(several, "carsAdd.failed.0"));
        assertEquals(J.map("carName", "Ghost", "reason", "unknown"), at(several, "carsAdd.failed.1"));
        assertEquals(0L, t.error("carAdd", "{'carName':'Ghost'}"));

        Map<String, Object> all = t.p("carGetAllDetails", "{}");
        assertEquals(2, m(all, "cars").size());
        byte[] md5 = MessageDigest.getInstance("MD5").digest("KestrelSparrow".getBytes(Server.UTF8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), all.get("carHash"));

        assertEquals(Garage.NO_CAR, t.error("carGetDetails", "{'carID':'nope'}"));
        assertEquals("Sparrow", at(t.p("carGetDetails", "{'carID':'" + sparrow + "'}"), "carDetails.name"));
        assertEquals(sparrow, t.p("carSell", "{'carID':'" + sparrow + "'}").get("soldCarID"));
        assertEquals(1, m(t.p("carGetAllDetails", "{}"), "cars").size());
    }

    @Test
    public void upgradesTakeOnlyTheNextLevelAndBodykitsFillSlots() {
        String car = addCar("Sparrow");
        String id = "'carID':'" + car + "'";
        assertEquals(Garage.UPGRADE_DESYNC, t.error("carUpgrade", "{" + id + ",'carUpgradeLevel':2}"));
        long cash = t.qty("c_Cash");
        Map<String, Object> up = t.p("carUpgrade", "{" + id + ",'carUpgradeLevel':1,'items':{'Cash':-300}}");
        assertEquals(Garage.levelToPercent(1), n(up, "carDetails.upgrade"));
        assertEquals(cash - 300, n(up, "items.c_Cash.qty"));
        assertEquals(Garage.UPGRADE_DESYNC, t.error("carUpgrade", "{" + id + ",'carUpgradeLevel':1}"));
        assertEquals(Garage.levelToPercent(2), n(t.p("carUpgrade", "{" + id + ",'carUpgradeLevel':2}"), "carDetails.upgrade"));

        assertEquals("Body=Red", at(t.p("carCosmetics", "{" + id + ",'carDisplay':'Body=Red'}"), "carDetails.display"));
        t.p("carStoreBodykit", "{" + id + ",'carDisplay':'KitA'}");
        t.p("carStoreBodykit", "{" + id + ",'carDisplay':'KitA'}");
        Map<String, Object> kits = m(t.p("carStoreBodykit", "{" + id + ",'carDisplay':'KitB'}"), "carDetails.bodykitSlots");
        assertEquals(J.map("1", "KitA", "2", "KitB"), kits);
        assertEquals(J.map("1", "KitB"), at(t.p("carRemoveBodykit", "{" + id + ",'bodyKitSlot':1}"), "carDetails.bodykitSlots"));

        Map<String, Object> slots = t.p("carBodykitSlots", "{" + id + ",'items':{'Gold':-20}}");
        assertEquals(6L, n(slots, "carDetails.slots"));
        assertEquals(t.qty("c_Gold"), n(slots, "items.c_Gold.qty"));
        for (int i = 0; i < 6; i++) t.p("carBodykitSlots", "{" + id + "}");
        assertEquals(10L, n(t.p("carGetDetails", "{" + id + "}"), "carDetails.slots"));
    }

    @Test
    public void raceDamageRepairsAndRefusesStarts() {
        String car = addCar("Sparrow");
        String id = "'carID':'" + car + "'";
        String race = (String) t.p("raceStart", "{" + id + ",'raceType':'TrainingRace_1'}").get("raceID");
        Map<String, Object> damage = m(t.p("raceEnd", "{'raceID':'" + race + "','carDamage':80}"), "carDamage");
        assertEquals(80L, n(damage, "damage"));
        long interval = n(damage, "changeInterval");
        assertTrue(interval > 0);
        assertEquals(Game.now() + interval, n(damage, "next"), 2);

        assertEquals(Races.CAR_DAMAGE_TOO_HIGH, t.error("raceStart", "{" + id + "}"));
        t.p("raceAppSuspend", "{'raceID':'" + race + "','carDamage':50}");
        assertEquals(80L, n(t.p("carGetDetails", "{" + id + "}"), "carDetails.damage"));
        t.p("raceAppSuspend", "{'raceID':'" + race + "','carDamage':90}");
        assertEquals(90L, n(t.p("carGetDetails", "{" + id + "}"), "carDetails.damage"));

        long sped = n(t.p("carSpeedupRepair", "{" + id + "}"), "carDetails.damage");
        assertEquals(90 - 1800 / interval, sped, 1);

        long gold = t.qty("c_Gold");
        Map<String, Object> fixed = t.p("carRepairNow", "{" + id + ",'items':{'Gold':-5}}");
        assertEquals(0L, n(fixed, "carDetails.damage"));
        assertEquals(0L, n(fixed, "carDetails.changeInterval"));
        assertEquals(gold - 5, n(fixed, "items.c_Gold.qty"));
        assertNotNull(t.p("raceStart", "{" + id + "}").get("raceID"));
    }

    @Test
    public void upgradeCardOffersAreForOwnedCarsAndClaimedOnce() {
        assertEquals(J.list(), at(t.p("profileUpgradeCardsGet", "{}"), "store.sections.purchaseCards.items"));
        addCar("Kestrel");
        List<Object> offers = J.asList(at(t.p("profileUpgradeCardsGet", "{}"), "store.sections.purchaseCards.items"));
        assertEquals(3, offers.size());
        for (Object o : offers) assertEquals("u_Kestrel", at(o, "item.type"));
        long price = n(offers.get(0), "cost.qty");
        assertEquals(10 * J.lng(t.game.sheets.row("Common", "UpgradeCardsPurchaseCosts", "Rare"), "cash", -1), price);

        long cash = t.qty("c_Cash");
        Map<String, Object> claim = t.p("profileUpgradeCardsClaim", "{'itemID':1,'items':{'Cash':-" + price + "}}");
        assertEquals(10L, n(claim, "items.u_Kestrel.qty"));
        assertEquals(cash - price, n(claim, "items.c_Cash.qty"));
        assertEquals(1L, n(claim, "store.sections.purchaseCards.items.0.purchased"));
        assertEquals(0L, t.error("profileUpgradeCardsClaim", "{'itemID':1}"));
        assertEquals(10L, t.qty("u_Kestrel"));
    }
}
