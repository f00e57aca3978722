package fft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Foile de date ale jocului, citite din intrările „Data_<Foaie>" ale
 * documentului rădăcină, cu indexuri după id construite la cerere.
 */
public final class Sheets {

    final Map<String, Object> root;
    /**
     * The key is "sheet.table". Each index is built on the first lookup and never rebuilt, so
     * later changes to root are not seen by row.
     */
    final Map<String, Map<String, Map<String, Object>>> byId =
            new HashMap<String, Map<String, Map<String, Object>>>();

    Sheets(Map<String, Object> root) {
        this.root = root;
    }

    /** Toate randurile unui tabel, in ordine, sarind peste valorile care nu sunt obiecte. */
    public List<Map<String, Object>> rows(String sheet, String table) {
        Map<String, Object> t = J.asMap(root.get("Data_" + sheet));
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        // A missing sheet gives an empty list, not null, so callers can iterate directly.
        if (t == null) return out;
        for (Object o : J.asList(t.get(table))) {
            Map<String, Object> m = J.asMap(o);
            if (m != null) out.add(m);
        }
        return out;
    }

    /** Rand dupa id; mici indexuri ca sa nu scanam tabelul la fiecare cerere. */
    public Map<String, Object> row(String sheet, String table, String id) {
        Map<String, Map<String, Object>> idx = byId.get(sheet + "." + table);
        if (idx == null) {
            idx = new HashMap<String, Map<String, Object>>();
            for (Map<String, Object> r : rows(sheet, table)) {
                // Rows with the same id, or with no id, share a key, and the later row replaces
                // the earlier one.
                idx.put(J.str(r, "id", ""), r);
            }
            byId.put(sheet + "." + table, idx);
        }
        return idx.get(id);
    }

    /** Primul rand din tabelul „Settings", sau o harta goala. */
    public Map<String, Object> settings(String sheet) {
        List<Map<String, Object>> s = rows(sheet, "Settings");
        return s.isEmpty() ? new HashMap<String, Object>() : s.get(0);
    }

    /** Valoarea "$ref" a unei referinte-obiect, altfel textul valorii. */
    public static String ref(Object j) {
        Map<String, Object> m = J.asMap(j);
        // An object without "$ref" gives null. Any other non-null value is returned as its text.
        if (m != null) return J.str(m, "$ref", null);
        return j == null ? null : String.valueOf(j);
    }
}
