/*
 * Keeps the whole game state as one JSON object in state.json inside the given directory. The
 * constructor loads state.json, falls back to state.json.bak, and otherwise starts from an empty
 * map. save() writes to a temp file, syncs it, moves the current file to the backup and then
 * renames the temp file into place. Load and save failures are logged, not thrown.
 */
package fft;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persistența jocului pe disc: un singur document JSON, salvat atomic
 * (scrie-în-temp → sync → redenumește → copie de rezervă).
 */
public final class Store {

    final File file;
    final File bak;
    final File tmp;

    /** Starea curentă. */
    public Map<String, Object> root;

    public Store(File dir) {
        this.file = new File(dir, "state.json");
        this.bak = new File(dir, "state.json.bak");
        this.tmp = new File(dir, "state.json.tmp");
        Map<String, Object> m = load(file);
        // A missing, unreadable or non-object state.json leads to the backup being tried.
        if (m == null) m = load(bak);   // prăbușire în timpul scrierii: ia rezerva
        this.root = (m != null) ? m : new LinkedHashMap<String, Object>();
    }

    static Map<String, Object> load(File f) {
        if (!f.exists()) return null;
        try {
            Object o = Json.parse(Game.read(new FileInputStream(f)));
            if (o instanceof Map) return (Map<String, Object>) o;
        } catch (Exception e) {
            Log.e("state load " + f + ": " + e);
        }
        return null;
    }

    public void save() {
        try {
            byte[] b = Json.str(root).getBytes(Server.UTF8);
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(b);
                // Syncing before the rename ensures the new bytes are on disk before they replace
                // the current file.
                out.getFD().sync();
            }
            // The old backup is deleted first, since File.renameTo may fail when the target
            // already exists.
            if (file.exists()) { bak.delete(); file.renameTo(bak); }
            // If this rename fails, state.json may be absent, but the backup holds the previous
            // state and the constructor falls back to it.
            if (!tmp.renameTo(file)) Log.e("state rename failed");
        } catch (Exception e) {
            Log.e("state save: " + e);
        }
    }
}
