package com.bradavan.lib.json;

import com.bradavan.lib.json.parser.JSONParseException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SuppressWarnings("unchecked")
public class JSONParserTest {

    @Test
    public void roundTrip() throws JSONParseException {
        JSONObject inner = new JSONObject();
        inner.put("Price", 12.5);
        inner.put("Enabled", true);
        JSONArray array = new JSONArray();
        array.add("a \"quoted\"\nline é \u2603 \u0001 \\");
        array.add(-3L);
        array.add(null);
        array.add(inner);
        JSONObject json = new JSONObject();
        json.put("UID", 1234567890123L);
        json.put("Name", "Tab\there / \"x\"");
        json.put("Removed", false);
        json.put("Nothing", null);
        json.put("Mails", array);
        json.put("Option", inner);
        json.put("Empty", new JSONObject());
        assertEquals(json, JSONObject.toJSONObject(json.toJSONString()));
        assertEquals(json, JSONObject.toJSONObject(json.toJSONString(0)));
    }

    @Test
    public void dottedKeyWithMissingParent() {
        JSONObject json = new JSONObject();
        json.put("Option", new JSONObject());
        assertEquals(0, json.getInt("Missing.Price"));
        assertEquals(null, json.getString("Option.Missing.Name"));
        assertEquals(false, json.getBoolean("Missing.Inner.Enabled"));
    }

    @Test
    public void malformedText() {
        assertThrows(JSONParseException.class, () -> JSONObject.toJSONObject("{\"UID\": 1, \"Name\": \"x\""));
    }
}
