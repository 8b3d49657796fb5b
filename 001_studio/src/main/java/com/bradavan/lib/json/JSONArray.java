package com.bradavan.lib.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A JSON array. JSONArray supports java.util.List interface.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class JSONArray extends ArrayList implements JSONAware, JSONStreamAware {

    /**
     * Returns the integer value of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, 0 if is not a Integer.
     */
    public int getInt(int index) {
        // Parses the element's text, so the String "12" gives 12, while the Double 12.0 prints as
        // "12.0" and gives 0. Out-of-range text such as "3000000000" also gives 0.
        return getObject(index) != null && JSONArray.isInteger(getObject(index).toString()) ? Integer.parseInt(getObject(index).toString()) : 0;
    }

    /**
     * Returns the boolean value of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, false if is not a Boolean.
     */
    public boolean getBoolean(int index) {
        // Boolean.valueOf is true only for the text "true" in any case. Numbers, other strings and
        // missing elements all give false.
        return getObject(index) != null ? Boolean.valueOf(getObject(index).toString()) : false;
    }

    /**
     * Returns the element at the specified position in this list.
     *
     * @param index index of the position
     * @return the value at the specified position, null if not found
     */
    public Object getObject(int index) {
        // A negative or too-large index yields null instead of throwing, and every typed getter
        // below relies on that for its default.
        try {
            return this.get(index);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Returns the string value of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, null if not found.
     */
    public String getString(int index) {
        return getObject(index) != null ? getObject(index).toString() : null;
    }

    /**
     * Returns the Integer of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, null if is not a Integer.
     */
    public Integer getInteger(int index) {
        return getObject(index) != null && JSONArray.isInteger(getObject(index).toString()) ? Integer.valueOf(getObject(index).toString()) : null;
    }

    /**
     * Returns the Double of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, null if is not a Double.
     */
    public Double getDouble(int index) {
        // Double.valueOf also accepts integer text, "NaN" and "Infinity", so "5" gives 5.0.
        return getObject(index) != null && JSONArray.isDouble(getObject(index).toString()) ? Double.valueOf(getObject(index).toString()) : null;
    }

    /**
     * Returns the Long of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, null if is not a Long.
     */
    public Long getLong(int index) {
        // Long accepts values beyond int range, such as "3000000000", for which getInteger returns
        // null.
        return getObject(index) != null && JSONArray.isLong(getObject(index).toString()) ? Long.valueOf(getObject(index).toString()) : null;
    }

    /**
     * Returns the Short of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, null if is not a Short.
     */
    public Short getShort(int index) {
        // Only -32768 to 32767 parses; "40000" gives null rather than wrapping.
        return getObject(index) != null && JSONArray.isShort(getObject(index).toString()) ? Short.valueOf(getObject(index).toString()) : null;
    }

    /**
     * Returns the Float of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, null if is not a Float.
     */
    public Float getFloat(int index) {
        return getObject(index) != null && JSONArray.isFloat(getObject(index).toString()) ? Float.valueOf(getObject(index).toString()) : null;
    }

    /**
     * Returns the Byte of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, null if is not a Byte.
     */
    public Byte getByte(int index) {
        // Only -128 to 127 parses; "200" gives null.
        return getObject(index) != null && JSONArray.isByte(getObject(index).toString()) ? Byte.valueOf(getObject(index).toString()) : null;
    }

    /**
     * Returns a copy of the Set at the specified position in this list.
     *
     * @param index index of the position
     * @return the set of values, empty set if is not a Set.
     */
    public Set getSet(int index) {
        Set s = new HashSet<>();
        // This is a shallow copy. Adding to the result leaves the stored set untouched, but the
        // elements themselves are shared.
        getRawSet(index).stream().forEach(o -> s.add(o));
        return s;
    }

    /**
     * Returns an Set of the specified position in this list, whitout
     * conversion. If the object is not a set, returns an empty set.
     *
     * @param index index of the position
     * @return the set of values, empty set if is not a Set.
     */
    public Set getRawSet(int index) {
        // The stored set is returned itself, so changes write through. The empty fallback set is
        // not stored, so changes to it are lost.
        return getObject(index) != null && getObject(index) instanceof Set ? (Set) getObject(index) : new HashSet<>();
    }

    /**
     * Returns a copy of the List at the specified position in this list.
     *
     * @param index index of the position
     * @return the list of values, empty list if is not a List.
     */
    public List getList(int index) {
        List l = new ArrayList<>();
        getRawList(index).stream().forEach(o -> l.add(o));
        return l;
    }

    /**
     * Returns an List of the specified position in this list, whitout
     * conversion. If the object is not a list, returns an empty list.
     *
     * @param index index of the position
     * @return the list of values, empty list if is not a List.
     */
    public List getRawList(int index) {
        // Same rule as getRawSet: a stored list is live, and the empty fallback is detached.
        return getObject(index) != null && getObject(index) instanceof List ? (List) getObject(index) : new ArrayList<>();
    }

    /**
     * Returns an JSONObject of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, null if is not a JSONObject.
     */
    public JSONObject getJSONObject(int index) {
        return getObject(index) != null && getObject(index) instanceof JSONObject ? (JSONObject) getObject(index) : null;
    }

    /**
     * Returns an JSONArray of the specified position in this list.
     *
     * @param index index of the position
     * @return the value, null if is not a JSONArray.
     */
    public JSONArray getJSONArray(int index) {
        return getObject(index) != null && getObject(index) instanceof JSONArray ? (JSONArray) getObject(index) : null;
    }

    /**
     * Write JSON text to out.
     */
    @Override
    public void writeJSONString(Writer out) throws IOException {
        writeJSONString(this, out);
    }

    /**
     * Convert a JSON to String.
     *
     * @return JSON String.
     */
    @Override
    public String toJSONString() {
        return JSONStringUtil.toJSONString(this);
    }

    /**
     * Convert a JSON to String with formats.
     *
     * @param tab indentation tabs number.
     * @return JSON String.
     */
    @Override
    public String toJSONString(int tab) {
        return JSONStringUtil.toJSONString(this, tab);
    }

    @Override
    public String toString() {
        // Yields JSON text, so string concatenation and logging show JSON rather than the
        // ArrayList default.
        return toJSONString();
    }

    /**
     * Write JSON text to out as JSON array text.
     */
    public static void writeJSONString(List list, Writer out) throws IOException {
        // A null list writes the literal null instead of failing.
        if (list == null) {
            out.write("null");
        } else {
            // The flag puts a comma only between elements, as in [1,2], never a leading or
            // trailing one. An empty list gives [].
            boolean first = true;
            Iterator iter = list.iterator();

            out.write('[');
            while (iter.hasNext()) {
                if (first) {
                    first = false;
                } else {
                    out.write(',');
                }

                Object value = iter.next();
                // Null elements are written here directly rather than handed to JSONValue.
                if (value == null) {
                    out.write("null");
                } else {
                    JSONValue.valueWriteJSONString(value, out);
                }
            }
            out.write(']');
        }
    }

    // Any failure from valueOf reports false, not only NumberFormatException. Callers check for
    // null before calling.
    private static boolean isInteger(String intStr) {
        try {
            Integer.valueOf(intStr);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    // Double.valueOf throws NullPointerException on null, which the Throwable catch also turns
    // into false.
    private static boolean isDouble(String intStr) {
        try {
            Double.valueOf(intStr);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    private static boolean isLong(String intStr) {
        try {
            Long.valueOf(intStr);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    private static boolean isShort(String intStr) {
        try {
            Short.valueOf(intStr);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    private static boolean isFloat(String intStr) {
        try {
            Float.valueOf(intStr);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    private static boolean isByte(String intStr) {
        try {
            Byte.valueOf(intStr);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }
}
