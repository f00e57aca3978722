/*
 * Parses and writes JSON text with no outside libraries. Parsing walks a private cursor over the
 * input through mutually recursive methods, one per value kind. Objects become insertion-ordered
 * maps, arrays become lists, integers become Long, and numbers with a fraction or exponent become
 * Double. Malformed input never raises a parse error of its own; the reader consumes what it can
 * and returns a best-effort value. The writer walks maps, lists, strings, booleans and numbers
 * recursively into one StringBuilder.
 */
package fft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal dependency-free JSON reader/writer. */
public final class Json {
    private final String s;
    /**
     * Read position in s, shared by every parse method; each method leaves it just past the text
     * it consumed.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    public static Object parse(String text) {
        Json j = new Json(text);
        j.skip();
        Object v = j.value();
        // Text after the first value is ignored, so "{}x" parses to an empty map.
        j.skip();
        return v;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(String text) {
        Object v = parse(text);
        // A top-level value that is not an object yields a fresh empty map, so "[1]" or "5" gives
        // {}.
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object value() {
        // End of input reads as null, the same result as the literal null.
        if (i >= s.length()) return null;
        char c = s.charAt(i);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // Literals match by prefix only, so "trueX" yields TRUE and leaves the cursor on X.
        if (s.startsWith("true", i)) {
            i += 4;
            return Boolean.TRUE;
        }
        if (s.startsWith("false", i)) {
            i += 5;
            return Boolean.FALSE;
        }
        if (s.startsWith("null", i)) {
            i += 4;
            return null;
        }
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        i++; // {
        skip();
        if (i < s.length() && s.charAt(i) == '}') {
            i++;
            return m;
        }
        while (i < s.length()) {
            skip();
            // The opening quote of the key is skipped by string() without being checked.
            String key = string();
            skip();
            // The character after the key is taken as the colon without checking it.
            i++; // :
            skip();
            // A repeated key replaces the earlier value but keeps the earlier key's position in
            // the map.
            m.put(key, value());
            skip();
            // Any character other than a comma is consumed as the closing brace, and end of input
            // also ends the object.
            if (i < s.length() && s.charAt(i) == ',') i++;
            else { i++; break; }
        }
        return m;
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        i++; // [
        skip();
        if (i < s.length() && s.charAt(i) == ']') {
            i++;
            return list;
        }
        while (i < s.length()) {
            skip();
            list.add(value());
            skip();
            if (i < s.length() && s.charAt(i) == ',') i++;
            else { i++; break; }
        }
        return list;
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        i++; // "
        while (i < s.length()) {
            // An unterminated string stops at end of input and returns the characters read so far.
            char c = s.charAt(i++);
            if (c == '"') break;
            if (c == '\\') {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    // Escaped quote, backslash, slash and any other character are kept as the
                    // character itself.
                    default: sb.append(e); break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private Object number() {
        int start = i;
        boolean dbl = false;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Digits, signs, '.', 'e' and 'E' are accepted in any order; a dot or an exponent
            // forces Double, so "12" gives Long 12 and "1.5e3" gives 1500.0.
            if (c == '.' || c == 'e' || c == 'E') dbl = true;
            else if (c != '-' && c != '+' && (c < '0' || c > '9')) break;
            i++;
        }
        String n = s.substring(start, i);
        // A character that cannot start any value is skipped and read as null, so the enclosing
        // loop still moves forward.
        if (n.isEmpty()) {
            i++;
            return null;
        }
        if (dbl) return Double.parseDouble(n);
        try {
            return Long.parseLong(n);
        } catch (NumberFormatException e) {
            return Double.parseDouble(n);
        }
    }

    // ---- writer ----

    public static String str(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String) {
            quote(sb, (String) o);
        } else if (o instanceof Boolean) {
            sb.append((Boolean) o ? "true" : "false");
        } else if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // Whole doubles below 1e15 get ".0" so they read back as Double, not Long. For
            // example, 3.0 writes "3.0", while 1e15 writes "1.0E15".
            // NaN and infinities have no JSON form and are written as null.
            if (!Double.isFinite(d)) {
                sb.append("null");
            } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                sb.append((long) d).append(".0");
            } else {
                sb.append(d);
            }
        } else if (o instanceof Number) {
            // Non-floating Number types go through longValue, which drops any fraction, so a
            // BigDecimal 2.7 writes 2.
            sb.append(((Number) o).longValue());
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                // Map keys must be Strings; any other key type fails this cast with
                // ClassCastException.
                quote(sb, (String) e.getKey());
                sb.append(':');
                write(sb, e.getValue());
                first = false;
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object v : (List<?>) o) {
                if (!first) sb.append(',');
                write(sb, v);
                first = false;
            }
            sb.append(']');
        } else {
            // Any other object is written as its quoted toString text.
            quote(sb, String.valueOf(o));
        }
    }

    private static void quote(StringBuilder sb, String t) {
        sb.append('"');
        for (int k = 0; k < t.length(); k++) {
            char c = t.charAt(k);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }
}
