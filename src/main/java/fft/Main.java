/*
 * Starts the offline server with three optional arguments: the player-data directory (default
 * pcdata, created if it does not exist), the sheets file (default data/sheets.json), and
 * --unlimited.
 */
package fft;

import java.io.File;
import java.io.FileInputStream;

/** Offline FFT server. Arguments: [pcdata-dir] [sheets.json] [--unlimited] */
public final class Main {
    public static void main(String[] args) throws Exception {
        File pcdata = new File(args.length > 0 ? args[0] : "pcdata");
        pcdata.mkdirs();
        // --unlimited is recognised only as the third argument, so it works only when both paths
        // are given first.
        boolean unlimited = args.length > 2 && "--unlimited".equals(args[2]);
        Server.serve(new Game(pcdata,
                new FileInputStream(args.length > 1 ? args[1] : "data/sheets.json"), unlimited));
    }
}
