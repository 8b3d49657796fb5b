/*
 * Turns Java values into JSON text, either compact or indented with one member per line. escape
 * makes a string safe to put between quotes. The compact toJSONString hands the value to
 * JSONValue.valueWriteJSONString. The indented overload handles maps and collections itself, one
 * level at a time. It falls back to the compact form for any other value, including every leaf.
 */
package com.bradavan.lib.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Escaping and writing of JSON text, compact or indented.
 */
@SuppressWarnings("rawtypes")
public class JSONStringUtil {

    /**
     * Escape quotes, \, control characters (U+0000 through U+001F).
     */
    public static String escape(String s) {
        // A null input gives null rather than the text "null". Callers that quote the result must
        // deal with that themselves.
        if (s == null) {
            return null;
        }
        // The 16 extra chars leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Convert a value to compact JSON text.
     */
    public static String toJSONString(Object value) {
        StringWriter writer = new StringWriter();
        try {
            JSONValue.valueWriteJSONString(value, writer);
        } catch (IOException ex) {
            // StringWriter does not do real I/O, but the writer API declares IOException, so it is
            // rethrown unchecked.
            throw new UncheckedIOException(ex);
        }
        return writer.toString();
    }

    /**
     * Convert a value to JSON text, one member a line.
     *
     * @param tab indentation tabs number of the closing bracket.
     */
    public static String toJSONString(Object value, int tab) {
        boolean map = value instanceof Map;
        // Scalars, nulls and other objects have no lines to indent, so they use the compact form.
        if (!map && !(value instanceof Collection)) {
            return toJSONString(value);
        }
        Iterator iter = map ? ((Map) value).entrySet().iterator() : ((Collection) value).iterator();
        // An empty map or collection stays on one line with no inner newline.
        if (!iter.hasNext()) {
            return map ? "{}" : "[]";
        }
        StringBuilder sb = new StringBuilder(map ? "{" : "[");
        while (iter.hasNext()) {
            // Each member starts on its own line, one tab deeper than the closing bracket. With
            // tab 0, the map {a=1} gives "{\n\t\"a\": 1\n}".
            sb.append('\n').append("\t".repeat(tab + 1));
            Object element = iter.next();
            if (map) {
                Map.Entry entry = (Map.Entry) element;
                // Keys go through String.valueOf, so a null key is written as "null".
                sb.append('\"').append(escape(String.valueOf(entry.getKey()))).append("\": ");
                element = entry.getValue();
            }
            // Nested maps and collections recurse one level deeper, so their closing bracket lines
            // up with this member.
            sb.append(toJSONString(element, tab + 1));
            // The comma goes only between members, never after the last one.
            if (iter.hasNext()) {
                sb.append(',');
            }
        }
        return sb.append('\n').append("\t".repeat(tab)).append(map ? '}' : ']').toString();
    }
}
