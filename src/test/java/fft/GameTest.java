package fft;

import static fft.TestGame.at;
import static fft.TestGame.n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class GameTest {

    @Test
    public void inboundDataIsKeptAndUnknownCallsAnswer() throws Exception {
        TestGame t = new TestGame();
        Map<String, Object> r = t.p("api/v2/somethingNew?x=1", "{'data':{'seenIntro':'yes','count':5}}");
        assertEquals(J.map("data", J.map("seenIntro", "yes"), "ok", 1L), r);

        t.guest();
        Map<String, Object> echoed = t.p("shop/profileSetCountry?v=2", "{'countryCode':'IT','data':{'tab':'garage'}}");
        assertEquals(J.map("countryCode", "IT", "ok", 1L, "data", J.map("tab", "garage")), echoed);
        assertEquals(J.map("seenIntro", "yes", "tab", "garage"), t.p("sessionInit", "{}").get("save"));
    }

    @Test
    public void stateIsSavedRestoredAndRolledBack() throws Exception {
        TestGame t = new TestGame();
        t.guest();
        t.p("profileUpdateInventory", "{'items':{'Cash':7}}");
        long cash = t.qty("c_Cash");

        TestGame restored = new TestGame(t.dir, false);
        assertEquals(cash, n(restored.p("sessionInit", "{}"), "items.c_Cash.qty"));

        // A failed call keeps nothing its handler changed: here the items it had granted.
        assertEquals(Cases.PENDING_INVALID, restored.error("caseSetPending", "{'caseID':'Nope','items':{'Cash':10}}"));
        assertEquals(cash, restored.qty("c_Cash"));
        assertEquals(cash, n(new TestGame(t.dir, false).game.store.root, "inventory.c_Cash"));

        // a non-finite number is saved as null, so what follows it still reads back
        assertEquals(J.map("a", null, "b", 1L), Json.obj(Json.str(J.map("a", Double.NaN, "b", 1L))));

        Files.write(new File(t.dir, "state.json").toPath(), "not json".getBytes(Server.UTF8));
        Map<String, Object> fromBackup = new TestGame(t.dir, false).p("sessionInit", "{}");
        assertEquals(1L, fromBackup.get("userID"));
    }

    @Test
    public void unlimitedBuildShowsPinnedCashAndSavesTheRealValues() throws Exception {
        File dir = Files.createTempDirectory("fft").toFile();
        TestGame t = new TestGame(dir, true);
        assertNull(at(t.p("sessionInit", "{}"), "items"));
        Map<String, Object> guest = t.guest();
        assertEquals(Unlimited.CAP, n(guest, "items.c_Cash.qty"));
        assertEquals(Unlimited.CAP, n(guest, "items.c_Gold.qty"));
        assertEquals(Unlimited.CAP, n(t.p("profileUpdateInventory", "{'items':{'Gold':-50}}"), "items.c_Gold.qty"));

        Map<String, Object> saved = Json.obj(Game.read(new FileInputStream(new File(dir, "state.json"))));
        long startingCash = J.lng(t.game.sheets.settings("Common"), "startingCash", -1);
        assertEquals(startingCash, n(saved, "inventory.c_Cash"));
        assertEquals(startingCash, n(new TestGame(dir, false).p("sessionInit", "{}"), "items.c_Cash.qty"));
    }
}
