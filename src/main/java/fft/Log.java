package fft;

import java.lang.reflect.Method;

/** Logging that goes to logcat through android.util.Log (looked up by reflection) when it is
 *  available, and to stdout/stderr otherwise. Messages are logged under tag FFTOffline. */
public final class Log {
    static final String TAG = "FFTOffline";
    private static Method info; // android.util.Log.i(tag, msg)
    private static Method err;  // android.util.Log.e(tag, msg)

    static {
        // Looked up by reflection so the same code runs on a plain JVM. Any failure leaves both
        // null, and output then goes to stdout/stderr.
        try {
            Class<?> L = Class.forName("android.util.Log");
            info = L.getMethod("i", String.class, String.class);
            err = L.getMethod("e", String.class, String.class);
        } catch (Throwable t) {
            info = null;
            err = null;
        }
    }

    public static void i(String msg) {
        out(info, msg, false);
    }

    public static void e(String msg) {
        out(err, msg, true);
    }

    /**
     * An empty message makes no logcat call at all. If invoke throws partway, earlier pieces stay
     * logged and the whole message is printed again.
     */
    private static void out(Method m, String msg, boolean error) {
        if (m != null) {
            try {
                // Long messages are logged in pieces of 3500 chars.
                for (int i = 0; i < msg.length(); i += 3500)
                    m.invoke(null, TAG, msg.substring(i, Math.min(msg.length(), i + 3500)));
                return;
            } catch (Throwable ignored) {
                // fall through to stdout
            }
        }
        (error ? System.err : System.out).println("[" + TAG + "] " + msg);
    }
}
