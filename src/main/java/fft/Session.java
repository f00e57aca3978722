/*
 * Registers the session, profile, naming and inventory request handlers on the game, and keeps the
 * account fields and inventory they read and write. Almost every handler works on the map that
 * acct() returns under the player root, or on player.inv(), and builds its reply with J.map.
 * hasAccount() decides between the noAccount() placeholder and the full userPayload().
 * sessionGuest is the only handler in this file that calls create(), which sets userID to 1, so
 * every later call sees an existing account.
 */
package fft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Liniile de bază ale sesiunii: cont, utilizator, oră, timpi de rețea. */
public final class Session {

    /**
     * Used to register the handlers, and later to reach garage, cases, sheets, iap and missions
     * while building replies.
     */
    final Game game;
    final Player player;

    Session(Game game, Player player) {
        this.game = game;
        this.player = player;

        // Shared by the ten actions listed below, so the login, logout and password actions change
        // no state and only report the profile, or the placeholder when there is no account.
        Game.Handler info = new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                return hasAccount() ? userPayload(false) : noAccount();
            }
        };
        for (String a : new String[] {
                "sessionInit", "sessionWhoAmI", "sessionActive", "sessionLogin",
                "sessionFacebookLogout", "sessionGooglePlayLogout", "sessionAppleLogout",
                "profileSetPassword", "sessionFacebookLogin", "sessionGooglePlayLogin" }) {
            game.on(a, info);
        }

        // On the first call this creates the account and flags newUser; later calls find userID >
        // 0 and return the existing profile without the flag.
        game.on("sessionGuest", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                if (hasAccount()) return userPayload(false);
                create(r);
                return userPayload(true);
            }
        });

        // Clears nothing and replies with the current profile.
        game.on("profileDelete", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                return userPayload(false);
            }
        });

        /* Cereri la care răspundem doar cu „ok". */
        Game.Handler ok = new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                return J.map("ok", 1L);
            }
        };
        // The same ok handler serves these four actions and profileSetAvatarConnection.
        game.on("sessionLatencyTest", ok);
        game.on("sessionKeepAlive", ok);
        game.on("sessionLogout", ok);
        game.on("overquery", ok);

        // Reports the current time with zero counts for notifications, prizes and news.
        game.on("sessionUpdateTimes", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                return J.map("time", Game.now(),
                        "notifications", 0L, "prizes", 0L, "news", 0L);
            }
        });

        game.on("SessionGetNotifications", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                return J.map("results", new ArrayList<Object>(), "ok", 1L);
            }
        });
        game.on("profileGetPrizes", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                return J.map("prizes", new ArrayList<Object>(), "ok", 1L);
            }
        });
        game.on("profileGetConnections", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                return J.map("results", new ArrayList<Object>(), "ok", 1L);
            }
        });

        // Every social-account existence check answers "NO".
        Game.Handler no = new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                return J.map("exists", "NO", "ok", 1L);
            }
        };
        game.on("sessionFacebookExists", no);
        game.on("sessionGooglePlayExists", no);

        game.on("sessionSetLanguage", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                // When lang is missing the stored language stays as it was, and the reply is still
                // ok.
                if (r.s("lang") != null) {
                    acct().put("language", r.s("lang"));
                }
                return J.map("ok", 1L);
            }
        });
        game.on("profileSettings", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                // A missing push value stores 0.
                acct().put("push", r.n("push", 0L));
                return J.map("ok", 1L);
            }
        });

        game.on("nameReserve", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                // A missing page is treated as page 0.
                return names(r.n("page", 0L));
            }
        });
        game.on("profileSetName", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                // The ids are cast to int, and each absolute value is reduced modulo 20, the
                // length of both arrays, so for example firstID 23 and lastID 4 give FIRST[3] +
                // LAST[4] = "RapidWheelman".
                int fid = (int) r.n("firstID", 0L);
                int lid = (int) r.n("lastID", 0L);
                acct().put("displayName", FIRST[Math.abs(fid) % FIRST.length]
                        + LAST[Math.abs(lid) % LAST.length]);
                // The unreduced ids are stored here, not the indices that were used to build the
                // name.
                acct().put("nameIds", J.map("firstID", (long) fid,
                        "lastID", (long) lid, "versionID", r.n("versionID", 1L)));
                return userPayload(false);
            }
        });

        game.on("profileSetCountry", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                // A missing countryCode is stored and echoed as an empty string.
                String c = r.s("countryCode");
                acct().put("countryCode", c == null ? "" : c);
                return J.map("countryCode", c == null ? "" : c, "ok", 1L);
            }
        });
        game.on("profileSetAvatar", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                acct().put("avatar", r.n("avatar", 0L));
                return J.map("ok", 1L);
            }
        });
        game.on("profileSetAvatarConnection", ok);

        game.on("profileSetGDPRSettings", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                // Edits the account's gdpr map in place; both flags default to 1 when the request
                // omits them.
                Map<String, Object> g = J.m(acct(), "gdpr");
                g.put("consentedToTerms", r.n("consentedToTerms", 1L));
                g.put("seenUnderageShopMessage", r.n("seenUnderageShopMessage", 1L));
                return J.map("gdprSettings", J.copy(g), "ok", 1L);
            }
        });

        game.on("profileGetInventory", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                return J.map("items", allItems(), "ok", 1L);
            }
        });
        // If player.apply fails, the failure is rethrown with the same code, and its detail names
        // the first item in the request with a negative amount, e.g. {"c_Gold": -50, "c_Cash":
        // -10} gives "c_Gold".
        game.on("profileUpdateInventory", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) throws Game.Fail {
                Map<String, Object> items;
                try {
                    items = player.apply(J.asMap(r.p.get("items")));
                } catch (Game.Fail f) {
                    throw new Game.Fail(f.code, "",
                            shortItem(J.asMap(r.p.get("items"))));
                }
                // An empty result from apply is replaced by the whole inventory, so the client
                // always gets items back.
                Map<String, Object> resp = J.map("items",
                        items.isEmpty() ? allItems() : items, "ok", 1L);
                /* Mașinile și piesele acordate */
                Map<String, Object> cars = game.garage.grantCars(J.asMap(
                        r.p.get("carsAdd")), J.asMap(r.p.get("carParts")));
                if (cars != null) resp.put("carsAdd", cars);
                // Part states are sent when the request carried a carParts map or when grantCars
                // returned any cars.
                if (r.p.get("carParts") instanceof Map || cars != null) {
                    resp.put("carParts", game.garage.partsWire());
                }
                return resp;
            }
        });

        game.on("profileLevelUp", new Game.Handler() {
            public Map<String, Object> handle(Game.Req r) {
                // The level never drops: it is the larger of the current level and the requested
                // one, and the request defaults to current + 1, so with level 5 a missing
                // newUserLevel gives 6 while newUserLevel 3 keeps 5.
                long lvl = Math.max(player.qty("c_Level"),
                        r.n("newUserLevel", player.qty("c_Level") + 1L));
                player.inv().put("c_Level", lvl);
                // Case id and type default to "LevelUp" and the category to "instant"; the reply
                // starts from cases.blocks() and adds only the c_Level item.
                String pid = r.s("caseID") != null ? r.s("caseID") : "LevelUp";
                String type = r.s("caseType") != null ? r.s("caseType") : "LevelUp";
                game.cases.addPending(pid, type, null,
                        r.s("caseCategory") != null ? r.s("caseCategory") : "instant");
                Map<String, Object> out = game.cases.blocks();
                out.put("items", J.map("c_Level", J.map("qty", lvl)));
                return out;
            }
        });
    }

    /* ---------- Cont & utilizator ---------- */

    Map<String, Object> acct() {
        return J.m(player.root(), "account");
    }

    boolean hasAccount() {
        // An account counts as existing only when userID is positive; create() sets it to 1.
        return J.lng(acct(), "userID", 0L) > 0L;
    }

    /** Primul articol negativ, în ordinea din cerere; altfel c_Cash. */
    static String shortItem(Map<String, Object> items) {
        // Returns c_Cash when items is null or when no entry is negative; otherwise the first
        // negative entry in the map's iteration order.
        if (items == null) return "c_Cash";
        for (Map.Entry<String, Object> e : items.entrySet()) {
            if (J.lng(e.getValue(), 0L) < 0L) return e.getKey();
        }
        return "c_Cash";
    }

    /* ---------- Nume de afișare ---------- */

    static final String[] FIRST = { "Swift", "Turbo", "Nitro", "Rapid", "Rogue",
            "Shadow", "Blazing", "Midnight", "Iron", "Street", "Desert", "Silver",
            "Crimson", "Ghost", "Thunder", "Rocket", "Savage", "Neon", "Wild",
            "Steel" };
    /**
     * Both name arrays hold 20 entries, and profileSetName and names() index them modulo that
     * length.
     */
    static final String[] LAST = { "Racer", "Driver", "Runner", "Rider", "Wheelman",
            "Drifter", "Hunter", "Outlaw", "Ace", "Pilot", "Charger", "Bandit",
            "Spark", "Viper", "Falcon", "Cobra", "Raven", "Wolf", "Hawk", "Fox" };

    /**
     * Resets the account fields and the four starting inventory entries; starting cash and gold
     * come from the Common sheet's settings row, defaulting to 0 and 100.
     */
    void create(Game.Req r) {
        Map<String, Object> a = acct();
        a.put("userID", 1L);
        a.put("displayName", "Guest");
        a.put("nameSource", 1L);
        a.put("age", r.n("age", 25L));
        a.put("countryCode", "");
        a.put("avatar", 0L);
        a.put("push", 0L);
        a.put("gdpr", J.map("consentedToTerms", r.n("consentedToTerms", 1L),
                "seenUnderageShopMessage", 0L));
        a.put("created", Game.now());

        // settings() returns an empty map when the sheet has no Settings row, so the defaults
        // below then apply.
        Map<String, Object> s = game.sheets.settings("Common");
        Map<String, Object> inv = player.inv();
        inv.put("c_Cash", J.lng(s, "startingCash", 0L));
        inv.put("c_Gold", J.lng(s, "startingGold", 100L));
        inv.put("c_Star", 0L);
        inv.put("c_Level", 1L);
    }

    /* ---------- Bloc-uri reutilizabile ---------- */

    /** Tot inventarul, în formatul jocului: {"qty": n}. */
    Map<String, Object> allItems() {
        // Each inventory value becomes {"qty": n} in inventory iteration order; an empty inventory
        // yields a single c_Cash entry of 0, so the result is never empty.
        Map<String, Object> items = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : player.inv().entrySet()) {
            items.put(e.getKey(), J.map("qty", J.lng(e.getValue(), 0L)));
        }
        if (items.isEmpty()) items.put("c_Cash", J.map("qty", 0L));
        return items;
    }

    Map<String, Object> times() {
        return J.map("pollInterval", 300L, "notifications", 0L, "prizes", 0L);
    }

    /** Răspunsul de sesiune când nu există încă niciun cont. */
    Map<String, Object> noAccount() {
        // userID 0 tells the client that no account exists yet.
        return J.map("time", Game.now(),
                "times", times(),
                "filtering", J.map("maxCalls", 100000L, "restrictedTime", 1L, "queryTime", 60L),
                "userID", 0L, "displayName", "", "nameSource", 0L,
                "hasFacebook", "", "hasGooglePlay", "", "hasApple", "",
                "avatarSource", 1L, "avatar", 0L, "image", "",
                "userSettingsPushNotifications", 0L);
    }

    /** Profilul complet al utilizatorului trimis clientului. */
    public Map<String, Object> userPayload(boolean newUser) {
        Map<String, Object> a = acct();
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        // newUser is present only when it is true, never as 0.
        if (newUser) out.put("newUser", 1L);
        out.put("userID", J.lng(a, "userID", 1L));
        out.put("time", Game.now());
        out.put("filtering", J.map("maxCalls", 100000L, "restrictedTime", 1L, "queryTime", 60L));
        out.put("displayName", J.str(a, "displayName", "Guest"));
        out.put("nameSource", J.lng(a, "nameSource", 1L));
        out.put("age", J.lng(a, "age", 25L));
        out.put("countryCode", J.str(a, "countryCode", ""));
        out.put("avatarSource", 1L);
        out.put("avatar", J.lng(a, "avatar", 0L));
        out.put("image", "");
        out.put("hasFacebook", "");
        out.put("hasGooglePlay", "");
        out.put("hasApple", "");
        out.put("userSettingsPushNotifications", J.lng(a, "push", 0L));
        out.put("gdprSettings", J.copy(J.m(a, "gdpr")));
        out.put("times", times());
        out.put("items", allItems());
        out.put("totalStars", J.lng(a, "totalStars", 0L));
        // The save block is sent only when misc holds something.
        if (!player.misc().isEmpty()) out.put("save", J.copy(player.misc()));
        out.put("prizes", new ArrayList<Object>());
        out.put("purchases", new LinkedHashMap<String, Object>());
        out.put("offersAvailable", game.iap.offersAvailable());
        out.put("news", new ArrayList<Object>());
        out.put("missionsMeta", game.missions.metaBody());
        // These putAll calls can overwrite keys set earlier with the same name, and
        // userPayloadExtras runs last so it sees the finished map.
        out.putAll(game.cases.blocks());
        out.put("gifts", game.cases.gifts());
        out.put("store", game.cases.store());
        out.putAll(game.garage.payload());
        game.userPayloadExtras(out);
        return out;
    }

    /**
     * Ten suggestions per page: for page 0, i = 0 gives indices 0 and 1 ("SwiftDriver"), and i = 1
     * gives 3 and 8 ("RapidAce"). The returned ids are these indices, which profileSetName maps
     * back to the same name.
     */
    Map<String, Object> names(long page) {
        List<Object> results = new ArrayList<Object>();
        for (int i = 0; i < 10; i++) {
            int fi = (int) ((page * 7L + i * 3) % FIRST.length);
            int li = (int) ((page * 3L + i * 7 + 1L) % LAST.length);
            results.add(J.map("display", FIRST[fi] + LAST[li],
                    "firstID", (long) fi, "lastID", (long) li, "versionID", 1L));
        }
        return J.map("results", results, "ok", 1L);
    }
}
