/*
 * Answers service requests under /pfab/ with fixed JSON replies and logs both sides, cutting
 * request bodies to 300 characters. Any LoginWith action gets a fixed session ticket, player id,
 * user settings and entity token, and GetEntityToken gets the same entity token. Every other
 * action gets an empty data object.
 */
package fft;

import java.util.Map;

/** Offline PlayFab stand-in: login and entity-token replies, empty data for every other call. */
public final class PlayFab {

    /** @param path request path, e.g. /pfab/Client/LoginWithCustomID */
    static String reply(String path, String body) {
        // For example, /pfab/Client/LoginWithCustomID?x=1 becomes Client/LoginWithCustomID, and
        // the action taken below is LoginWithCustomID.
        String endpoint = path.replaceFirst("^/pfab/?", "");
        int q = endpoint.indexOf('?');
        if (q >= 0)
            endpoint = endpoint.substring(0, q);
        Log.i("pf>> " + endpoint + " " + (body.length() > 300 ? body.substring(0, 300) : body));
        Map<String, Object> data = J.map();
        String act = endpoint.substring(endpoint.lastIndexOf('/') + 1);
        if (act.startsWith("LoginWith")) {
            Map<String, Object> settings = J.map("NeedsAttribution", false, "GatherDeviceInfo", false, "GatherFocusInfo", false);
            Map<String, Object> ent = J.map("EntityToken", "OFFLINE-ENTITY", "TokenExpiration", "2099-01-01T00:00:00.000Z",
                    "Entity", J.map("Id", "0FF11E0000000001", "Type", "title_player_account", "TypeString", "title_player_account"));
            data = J.map("SessionTicket", "OFFLINE-TICKET", "PlayFabId", "0FF11E0000000001", "NewlyCreated", Boolean.FALSE,
                    "SettingsForUser", settings, "LastLoginTime", "2019-09-01T00:00:00.000Z", "EntityToken", ent);
        } else if (act.equals("GetEntityToken")) {
            data = J.map("EntityToken", "OFFLINE-ENTITY", "TokenExpiration", "2099-01-01T00:00:00.000Z",
                    "Entity", J.map("Id", "0FF11E0000000001", "Type", "title_player_account", "TypeString", "title_player_account"));
        }
        // Every reply uses the same envelope with code 200 and status OK, whatever the action.
        String out = Json.str(J.map("code", 200L, "status", "OK", "data", data));
        Log.i("pf<< " + endpoint + " " + out);
        return out;
    }
}
