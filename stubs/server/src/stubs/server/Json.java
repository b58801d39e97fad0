package stubs.server;

import java.math.BigDecimal;
import java.util.*;

/**
 * Minimal JSON: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double, plus String, Boolean
 * and null. Map keys starting with "_" are internal to the server and are never written.
 */
public final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    public static Object parse(String text) {
        Json p = new Json(text == null ? "" : text);
        Object v = p.value();
        p.ws();
        if (p.i < p.s.length()) throw new IllegalArgumentException("trailing data at " + p.i);
        return v;
    }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    private char peek() { ws(); if (i >= s.length()) throw new IllegalArgumentException("unexpected end"); return s.charAt(i); }
    private void expect(char c) { if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i); i++; }

    private Object value() {
        char c = peek();
        if (c == '{' || c == '[') {
            boolean obj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i++;
            if (peek() != (obj ? '}' : ']')) {
                do {
                    if (obj) { String k = string(); expect(':'); m.put(k, value()); } else l.add(value());
                } while (peek() == ',' && ++i > 0);
            }
            expect(obj ? '}' : ']');
            return obj ? m : l;
        }
        if (c == '"') return string();
        for (Object lit : new Object[]{true, false, null})
            if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        if (n.isEmpty()) throw new IllegalArgumentException("bad value at " + st);
        return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i++);
            if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else b.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
        }
        return b.toString();
    }

    public static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> { if (!k.toString().startsWith("_")) j.add(write(k.toString()) + ":" + write(x)); });
            b.append(j);
        } else if (v instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            l.forEach(x -> j.add(write(x)));
            b.append(j);
        } else if (v == null || v instanceof Number || v instanceof Boolean) b.append(v == null ? "null" : text(v));
        else {
            b.append('"');
            for (char c : v.toString().toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c == '\r' ? "\\r" : c == '\t' ? "\\t" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            b.append('"');
        }
    }

    // ---- lenient accessors in the spirit of org.json's optString/optDouble ----

    /** Text of a scalar: integral doubles lose their ".0"; null gives "". */
    public static String text(Object v) {
        if (v instanceof Double d) return d.isNaN() || d.isInfinite() ? "0" : new BigDecimal(d.toString()).stripTrailingZeros().toPlainString();
        return v == null ? "" : v.toString();
    }

    /**
     * Unlike org.json's optString, which returns a string as stored, this trims surrounding
     * whitespace, so " abc " reads as "abc"; a missing key, a null value or a null map still gives
     * "".
     */
    public static String str(Map<String, Object> m, String k) { return m == null ? "" : text(m.get(k)).trim(); }
    public static double num(Map<String, Object> m, String k) { return num(m == null ? null : m.get(k)); }

    /**
     * Unlike org.json's optDouble, which gives NaN for a missing or non-numeric value, this falls
     * back to 0. It also drops commas before parsing, so "1,234.5" reads as 1234.5 where org.json
     * would give NaN.
     */
    public static double num(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(text(v).replace(",", "").trim()); } catch (NumberFormatException e) { return 0; }
    }

    public static long lng(Map<String, Object> m, String k) { return (long) num(m, k); }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Map<String, Object> m, String k) {
        return m != null && m.get(k) instanceof Map ? (Map<String, Object>) m.get(k) : null;
    }

    /** The objects of an array (other elements are skipped); empty when absent. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> arr(Map<String, Object> m, String k) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (m != null && m.get(k) instanceof List<?> l) for (Object o : l) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    /** An object from key/value pairs: map("a", 200, "method", "ec"). */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    /** Copy without the internal ("_") keys. */
    public static Map<String, Object> wire(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>();
        row.forEach((k, v) -> { if (!k.startsWith("_")) m.put(k, v); });
        return m;
    }
}
