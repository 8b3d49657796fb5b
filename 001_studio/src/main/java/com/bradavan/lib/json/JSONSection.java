package com.bradavan.lib.json;

/**
 * A key of a JSONObject together with the object that holds it.
 */
public class JSONSection {

    private final JSONObject json;
    private final String sectionName;

    public JSONSection(JSONObject json, String sectionName) {
        this.json = json;
        this.sectionName = sectionName;
    }

    /**
     * @return the JSONObject that holds the section.
     */
    public JSONObject getJSONObject() {
        return json;
    }

    /**
     * @return the key of the section.
     */
    public String getSectionName() {
        return sectionName;
    }
}
