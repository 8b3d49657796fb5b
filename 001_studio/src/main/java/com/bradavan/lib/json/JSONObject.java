package com.bradavan.lib.json;

import com.bradavan.lib.json.parser.JSONParseException;
import com.bradavan.lib.json.parser.JSONParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A JSON object. Key value pairs are unordered. JSONObject supports
 * java.util.Map interface.
 */
@SuppressWarnings({"serial", "unchecked", "rawtypes"})
public class JSONObject extends HashMap implements JSONAware, JSONStreamAware {

    /**
     * Sets a value at a dotted path, creating missing sub objects. A null
     * value removes the key.
     */
    public void setJSONValue(String key, Object value) {
        JSONObject json = this;
        String fin = key;
        // Split with limit -1 keeps empty segments. "a..b" walks "a", then "", and sets "b"; "a."
        // sets the key "".
        if (fin.contains(".")) {
            String[] keys = fin.split("\\.", -1);
            for (int i = 0; i < keys.length - 1; i++) {
                String k = keys[i];
                fin = keys[i + 1];
                // An intermediate that is missing or holds a non-object value, such as a string or
                // an array, is replaced by a new empty JSONObject.
                if (json.getJSONObject(k) == null) {
                    json.put(k, new JSONObject());
                }
                json = json.getJSONObject(k);
            }
        }
        // Null removes rather than stores, so this never leaves a key mapped to null. Any missing
        // intermediates have already been created by this point.
        if (value == null) {
            json.remove(fin);
        } else {
            json.put(fin, value);
        }
    }

    /**
     * Returns the integer value to which the specified key is mapped.
     *
     * @param key is case sensitive
     * @return the integer value, 0 if is not a Integer.
     */
    public int getInt(Object key) {
        // The dotted path is tried only when the literal key has no value. So with both a
        // top-level key "a.b" and a nested {"a":{"b":..}} present, getInt("a.b") reads the
        // top-level one.
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            // A path that does not resolve is read against an empty detached object, so the result
            // falls back to 0 rather than throwing.
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && JSONObject.isInteger(json.get(k).toString()) ? Integer.parseInt(json.get(k).toString()) : 0;
        }
        return get(key) != null && JSONObject.isInteger(get(key).toString()) ? Integer.parseInt(get(key).toString()) : 0;
    }

    /**
     * Returns the boolean value to which the specified key is mapped.
     *
     * @param key is case sensitive
     * @return the boolean value, false if is not a Boolean.
     */
    public boolean getBoolean(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            // Boolean.valueOf is true only for the text "true" in any case; every other value
            // gives false.
            return json.get(k) != null ? Boolean.valueOf(json.get(k).toString()) : false;
        }
        return get(key) != null ? Boolean.valueOf(get(key).toString()) : false;
    }

    /**
     * Returns the value to which the specified key is mapped, or null if this
     * map contains no mapping for the key.
     *
     * @param key is case sensitive
     * @return the value, null if not found
     */
    public Object getObject(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k);
        }
        return get(key);
    }

    /**
     * Returns the String value to which the specified key is mapped, or null if
     * this map contains no mapping for the key.
     *
     * @param key is case sensitive
     * @return the String value, null if not found
     */
    public String getString(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null ? json.get(k).toString() : null;
        }
        return get(key) != null ? get(key).toString() : null;
    }

    /**
     * Returns the Integer value to which the specified key is mapped, or null
     * if this map contains no mapping for the key.
     *
     * @param key is case sensitive
     * @return the Integer value, null if is not a Integer.
     */
    public Integer getInteger(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && JSONObject.isInteger(json.get(k).toString()) ? Integer.valueOf(json.get(k).toString()) : null;
        }
        return get(key) != null && JSONObject.isInteger(get(key).toString()) ? Integer.valueOf(get(key).toString()) : null;
    }

    /**
     * Returns the Double value to which the specified key is mapped, or null if
     * this map contains no mapping for the key.
     *
     * @param key is case sensitive
     * @return the Double value, null if is not a Double.
     */
    public Double getDouble(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && JSONObject.isDouble(json.get(k).toString()) ? Double.valueOf(json.get(k).toString()) : null;
        }
        return get(key) != null && JSONObject.isDouble(get(key).toString()) ? Double.valueOf(get(key).toString()) : null;
    }

    /**
     * Returns the Long value to which the specified key is mapped, or null if
     * this map contains no mapping for the key.
     *
     * @param key is case sensitive
     * @return the Long value, null if is not a Long.
     */
    public Long getLong(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && JSONObject.isLong(json.get(k).toString()) ? Long.valueOf(json.get(k).toString()) : null;
        }
        return get(key) != null && JSONObject.isLong(get(key).toString()) ? Long.valueOf(get(key).toString()) : null;
    }

    /**
     * Returns the Short value to which the specified key is mapped, or null if
     * this map contains no mapping for the key.
     *
     * @param key is case sensitive
     * @return the Short value, null if is not a Short.
     */
    public Short getShort(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && JSONObject.isShort(json.get(k).toString()) ? Short.valueOf(json.get(k).toString()) : null;
        }
        return get(key) != null && JSONObject.isShort(get(key).toString()) ? Short.valueOf(get(key).toString()) : null;
    }

    /**
     * Returns the Float value to which the specified key is mapped, or null if
     * this map contains no mapping for the key.
     *
     * @param key is case sensitive
     * @return the Float value, null if is not a Float.
     */
    public Float getFloat(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && JSONObject.isFloat(json.get(k).toString()) ? Float.valueOf(json.get(k).toString()) : null;
        }
        return get(key) != null && JSONObject.isFloat(get(key).toString()) ? Float.valueOf(get(key).toString()) : null;
    }

    /**
     * Returns the Byte value to which the specified key is mapped, or null if
     * this map contains no mapping for the key.
     *
     * @param key is case sensitive
     * @return the Byte value, null if is not a Byte.
     */
    public Byte getByte(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && JSONObject.isByte(json.get(k).toString()) ? Byte.valueOf(json.get(k).toString()) : null;
        }
        return get(key) != null && JSONObject.isByte(get(key).toString()) ? Byte.valueOf(get(key).toString()) : null;
    }

    /**
     * Returns a copy of the Set to which the specified key is mapped.
     *
     * @param key is case sensitive
     * @return the set of values, empty set if is not a Set.
     */
    public Set getSet(Object key) {
        Set s = new HashSet<>();
        getRawSet(key).stream().forEach(o -> s.add(o));
        return s;
    }

    /**
     * Returns an Set to which the specified key is mapped, whitout conversion.
     * If the object is not a set, returns an empty set.
     *
     * @param key is case sensitive
     * @return the set of values, empty set if is not a Set.
     */
    public Set getRawSet(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && json.get(k) instanceof Set ? (Set) json.get(k) : new HashSet<>();
        }
        // A stored set is returned itself, so changes write through. The empty fallback set is not
        // stored, so changes to it are lost.
        return get(key) != null && get(key) instanceof Set ? (Set) get(key) : new HashSet<>();
    }

    /**
     * Returns a copy of the List to which the specified key is mapped.
     *
     * @param key is case sensitive
     * @return the list of values, empty list if is not a List.
     */
    public List getList(Object key) {
        List l = new ArrayList<>();
        getRawList(key).stream().forEach(o -> l.add(o));
        return l;
    }

    /**
     * Returns an List to which the specified key is mapped, whitout conversion.
     * If the object is not a list, returns an empty list.
     *
     * @param key is case sensitive
     * @return the list of values, empty list if is not a List.
     */
    public List getRawList(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && json.get(k) instanceof List ? (List) json.get(k) : new ArrayList<>();
        }
        return get(key) != null && get(key) instanceof List ? (List) get(key) : new ArrayList<>();
    }

    /**
     * Returns an Set to which the specified key is mapped, the elements of the
     * set are converted to String values.
     *
     * @param key is case sensitive
     * @return the set of values, empty set if is not a Set.
     */
    public Set getStringSet(Object key) {
        Set s = new HashSet<>();
        // Every element is converted with toString, so elements must be non-null. Different
        // elements with equal text merge into one.
        getRawSet(key).stream().forEach(o -> s.add(o.toString()));
        return s;
    }

    /**
     * Returns an Set to which the specified key is mapped, the elements of the
     * set are converted to Integer values.
     *
     * @param key is case sensitive
     * @return the set of values, elements that are not integers are skipped.
     */
    public Set getIntegerSet(Object key) {
        Set s = new HashSet<>();
        // Non-integer elements are dropped silently, and "1" and 1 merge into a single Integer.
        getRawSet(key).stream().filter(o -> JSONObject.isInteger(o.toString())).forEach(o -> s.add(Integer.valueOf(o.toString())));
        return s;
    }

    /**
     * Returns an List to which the specified key is mapped, the elements of the
     * list are converted to String values.
     *
     * @param key is case sensitive
     * @return the list of values, empty list if is not a List.
     */
    public List getStringList(Object key) {
        List l = new ArrayList<>();
        getRawList(key).stream().forEach(o -> l.add(o.toString()));
        return l;
    }

    /**
     * Returns an List to which the specified key is mapped, the elements of the
     * list are converted to Integer values.
     *
     * @param key is case sensitive
     * @return the list of values, elements that are not integers are skipped.
     */
    public List getIntegerList(Object key) {
        List l = new ArrayList<>();
        // Keeps order and duplicates. Non-integer elements are dropped, so the result can be
        // shorter than the stored list.
        getRawList(key).stream().filter(o -> JSONObject.isInteger(o.toString())).forEach(o -> l.add(Integer.valueOf(o.toString())));
        return l;
    }

    /**
     * Returns an JSONObject to which the specified key is mapped.
     *
     * @param key is case sensitive
     * @return the value, null if is not a existent the key.
     */
    public JSONObject getJSONObject(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && json.get(k) instanceof JSONObject ? (JSONObject) json.get(k) : null;
        }
        // Only a JSONObject instance counts; a plain Map stored under the key gives null.
        return get(key) != null && get(key) instanceof JSONObject ? (JSONObject) get(key) : null;
    }

    /**
     * Returns an JSONArray to which the specified key is mapped.
     *
     * @param key is case sensitive
     * @return the value, null if is not a existent the key.
     */
    public JSONArray getJSONArray(Object key) {
        if (key instanceof String && ((String) key).contains(".") && get(key) == null) {
            JSONSection jSection = getJSONSection((String) key);
            JSONObject json = jSection.getJSONObject();
            String k = jSection.getSectionName();
            return json.get(k) != null && json.get(k) instanceof JSONArray ? (JSONArray) json.get(k) : null;
        }
        // Only a JSONArray instance counts; a plain List stored under the key gives null.
        return get(key) != null && get(key) instanceof JSONArray ? (JSONArray) get(key) : null;
    }

    /**
     * Returns the JSONSection of the specified section name.
     *
     * @param sectionKey is case sensitive
     * @return the JSONSection, this cointeins JSONObject and the key to make
     * changes.
     */
    public JSONSection getJSONSection(String sectionKey) {
        // A null key gives null. The getters never pass one, since they check for a dot first.
        if (sectionKey == null) {
            return null;
        }
        if (!sectionKey.contains(".")) {
            return new JSONSection(this, sectionKey);
        }
        JSONObject newJSON = null;
        String newKey = null;
        String[] keys = sectionKey.split("\\.", -1);
        // Walks every segment except the last. For "a.b.c" it descends into "a", then "b", and the
        // section name is "c".
        for (int i = 0; i < keys.length - 1; i++) {
            String k = keys[i];
            newKey = keys[i + 1];
            if(i == 0){
                newJSON = get(k) != null && get(k) instanceof JSONObject ? (JSONObject) get(k) : null;
            } else if (newJSON != null) {
                // Once a step misses, newJSON stays null and later segments are skipped, so the
                // walk never throws.
                newJSON = newJSON.get(k) != null && newJSON.get(k) instanceof JSONObject ? (JSONObject) newJSON.get(k) : null;
            }
        }
        // A missing path yields a fresh empty object that is not attached to this one, so reads
        // through the section return null.
        return new JSONSection(newJSON != null ? newJSON : new JSONObject(), newKey);
    }

    /**
     * Returns all the section from that JSON, take in account the sub objects
     * that are complex.
     *
     * @return all the sections key (and value) as JSONSection
     */
    public List getJSONSections() {
        return getJSONSections(this, null);
    }

    // The section argument is the dotted prefix built so far, null at the top level.
    public List getJSONSections(JSONObject json, String section) {
        List list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        // Nested objects are flattened into dotted paths: {"a":{"b":1},"c":2} gives sections for
        // "a.b" and "c". An empty nested object contributes no section, and arrays count as
        // leaves.
        json.keySet().stream().forEach((k) -> {
            String nSection = section == null ? k.toString() : section + "." + k.toString();
            if (json.get(k) instanceof JSONObject) {
                list.addAll(json.getJSONSections(json.getJSONObject(k), nSection));
            } else {
                list.add(new JSONSection(json, nSection));
            }
        });
        return list;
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
        return toJSONString(this);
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

    // Yields JSON text, so string concatenation and logging show JSON rather than the HashMap
    // default.
    @Override
    public String toString() {
        return toJSONString();
    }

    /**
     * Write JSON text to out as JSON object text.
     */
    public static void writeJSONString(Map map, Writer out) throws IOException {
        if (map == null) {
            out.write("null");
        } else {
            boolean first = true;
            Iterator iter = map.entrySet().iterator();

            // The flag writes commas only between entries. Iteration follows HashMap order, so key
            // order in the text is not stable.
            out.write('{');
            while (iter.hasNext()) {
                if (first) {
                    first = false;
                } else {
                    out.write(',');
                }

                Map.Entry entry = (Map.Entry) iter.next();
                out.write('\"');
                // Keys go through String.valueOf, so a null key is written as "null". They are
                // escaped before quoting.
                out.write(JSONStringUtil.escape(String.valueOf(entry.getKey())));
                out.write('\"');
                out.write(':');
                Object value = entry.getValue();
                // Unlike the array writer, null values are passed straight to JSONValue.
                JSONValue.valueWriteJSONString(value, out);
            }
            out.write('}');
        }
    }

    public static boolean isJSON(String jsonString) {
        try {
            // A null string counts as JSON, since toJSONObject(null) returns an empty object
            // without parsing. Only a JSONParseException gives false.
            toJSONObject(jsonString);
            return true;
        } catch (JSONParseException ex) {
            return false;
        }
    }

    /**
     * Convert a map to JSON text. The result is a JSON object.
     *
     * @param map
     * @return JSON text.
     */
    public static String toJSONString(Map map) {
        return JSONStringUtil.toJSONString(map);
    }

    public static String toVisibleJSONString(Map map) {
        return JSONStringUtil.toJSONString(map, 0);
    }

    public static JSONObject toJSONObject(File jsonFile) throws JSONParseException {
        try {
            InputStream is = new FileInputStream(jsonFile);
            byte[] bytes;
            try (is) {
                // The buffer is sized from available() before reading, and the loop reads until it
                // is full. The try block closes the stream either way.
                bytes = new byte[is.available()];
                for (int start = 0; start != bytes.length; start += is.read(bytes, start, bytes.length - start)) {
                }
            }
            // Bytes are decoded with the platform default charset.
            return toJSONObject(new String(bytes));
        } catch (IOException ex) {
            // An I/O failure is logged and gives null, while bad content throws
            // JSONParseException, so callers must handle both outcomes.
            Logger.getLogger(JSONObject.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Convert a map to a JSONObject by serializing and parsing it again.
     *
     * @param map
     * @return the JSONObject, an empty one if map is null.
     */
    public static JSONObject toJSONObject(Map map) throws JSONParseException {
        if (map == null) {
            return new JSONObject();
        }
        // Round-tripping through text builds a new object tree, so later changes to the result do
        // not reach the nested maps or lists of map.
        String json = toJSONString(map);
        return new JSONParser().parse(json);
    }

    public static JSONObject toJSONObject(String json) throws JSONParseException {
        // A null string gives an empty object, not null.
        if (json == null) {
            return new JSONObject();
        }
        return new JSONParser().parse(json);
    }

    // Any failure from valueOf reports false, not only NumberFormatException.
    private static boolean isInteger(String intStr) {
        try {
            Integer.valueOf(intStr);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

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
