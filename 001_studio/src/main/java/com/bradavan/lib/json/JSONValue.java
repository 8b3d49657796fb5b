/*
 * Writes one Java value to a Writer as JSON text by choosing a form from its runtime type. The
 * branches are tested in a fixed order, and the first match wins. A type that implements
 * JSONStreamAware writes itself even if it is also a Map or a Collection. Maps go to JSONObject,
 * collections to JSONArray, and anything unknown becomes its quoted toString.
 */
package com.bradavan.lib.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Writes single values as JSON text.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONValue {

    /**
     * Write a value to out as JSON text. Maps are written as objects,
     * collections as arrays, other objects as their quoted string.
     */
    public static void valueWriteJSONString(Object value, Writer out) throws IOException {
        if (value == null) {
            out.write("null");
        } else if (value instanceof String) {
            out.write('\"');
            out.write(JSONStringUtil.escape((String) value));
            out.write('\"');
        } else if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())
                || value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) {
            // JSON has no form for NaN or the infinities of Double and Float, so these become
            // null. This test must come before the Number branch.
            out.write("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.write(value.toString());
        } else if (value instanceof JSONStreamAware) {
            ((JSONStreamAware) value).writeJSONString(out);
        } else if (value instanceof Map) {
            JSONObject.writeJSONString((Map) value, out);
        } else if (value instanceof Collection) {
            // The collection is copied into a new ArrayList before JSONArray writes it as an
            // array.
            JSONArray.writeJSONString(new ArrayList((Collection) value), out);
        } else {
            // Any other object is written as a JSON string of its escaped toString.
            out.write('\"');
            out.write(JSONStringUtil.escape(value.toString()));
            out.write('\"');
        }
    }
}
